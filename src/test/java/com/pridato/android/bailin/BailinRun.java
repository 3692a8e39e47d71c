package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridato.android.bailin.client.file.UpdateManager;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.BailinMain;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.service.CmdService;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Starts bailin under Robolectric against the replacement server. A test goes:
 *
 * <pre>
 * StubServer server = BailinRun.reset();              // empty server, app pointed at it, no session
 * SessionManager.mobile = BailinRun.registerUser("Li"); // a user on the server, saved as the app's
 * BailinRun.phoneBook("Wang", mobile);                // the phone's contacts: name, number, ...
 * BailinRun.start();                                  // the launcher: service, sync loop, login
 * BailinRun.waitFor(() -> SessionManager.isLogined);
 * MyBailin my = BailinRun.tab(MyBailin.class);        // a tab's activity, as the host would build it
 * ... click, then BailinRun.waitFor(condition) for what the background threads bring ...
 * BailinRun.waitForMessage();                         // a thread's message waits, main looper not run
 * BailinRun.takePicture(activity, Color.RED);         // the camera (pickPicture: the gallery) answers
 * BailinRun.restart();                                // Home, the process ends, the app starts again
 * BailinRun.stop();                                   // in @After: ends them, and the sync loop
 * </pre>
 */
public class BailinRun {
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	private static int lastMobile = 0;

	/**
	 * Empties the server, points HttpProtocol and UpdateManager at it and clears the session and
	 * the saved settings, as on a fresh install. Any sound plays as a second of silence
	 * (Robolectric's MediaPlayer must be told the media).
	 */
	public static StubServer reset() {
		stop();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the SD card and the media store of the device
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		StubServer server = StubServer.shared();
		server.reset();
		HttpProtocol.mStrBaseUrl = server.baseUrl();
		UpdateManager.UPGRADESITE = server.siteUrl();
		Config.getmInstance().clear();
		ReflectionHelpers.setStaticField(SessionManager.class, "mInstance", null);
		SessionManager.getInstance();
		SessionManager.isLogined = false;
		SessionManager.userProfile = null;
		SessionManager.mobile = null;
		return server;
	}

	/**
	 * The device's camera: answers the camera intent that activity started last with a picture of
	 * that colour, written where the intent's EXTRA_OUTPUT points, and returns its file.
	 */
	public static File takePicture(Activity activity, int color) throws IOException {
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File file = MediaStoreProvider.file(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writePicture(file, color);
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		return file;
	}

	/**
	 * The device's gallery: answers the pick intent that activity started last with the media
	 * store's Uri of a new picture of that colour, and returns its file.
	 */
	public static File pickPicture(Activity activity, int color) throws IOException {
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/picked" + System.nanoTime() + ".png");
		file.getParentFile().mkdirs();
		writePicture(file, color);
		Uri uri = MediaStore.scanFile(activity.getContentResolver(), file);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return file;
	}

	private static void writePicture(File file, int color) throws IOException {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The device's providers below: they store nothing and answer only what they override. */
	abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's media store as far as the app's pictures go: a file scanned in gets a content
	 * Uri, and a query of that Uri gives the file's path (the DATA column).
	 */
	public static class MediaStoreProvider extends DeviceProvider {
		private static final List<File> files = new ArrayList<>();

		static File file(Uri uri) {
			return files.get((int) ContentUris.parseId(uri));
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM,
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}
	}

	/**
	 * The phone book: registers a contacts provider that answers the phone-number queries the app
	 * makes with these pairs of name and number.
	 */
	public static void phoneBook(String... nameNumber) {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DeviceProvider() {
			@Override
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor phones = new MatrixCursor(columns);
				for (int i = 0; i < nameNumber.length; i += 2) {
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++) {
						row[c] = nameNumber[columns[c].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? i + 1 : i];
					}
					phones.addRow(row);
				}
				return phones;
			}
		});
	}

	/** Creates the app's data folder, where Config saves; false if it cannot be made. */
	public static boolean dataFolder() {
		File folder = new File("/data/data/com.pridato.android.bailin/");
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * Registers a new user on the server through HttpProtocol with its own client, as another
	 * phone would, and returns the mobile number. HttpProtocol's session is kept as it was.
	 */
	public static String registerUser(String nickname) {
		String sessionId = HttpProtocol.mSessionId;
		int userId = HttpProtocol.mUserId;
		String mobile = String.format("138%08d", ++lastMobile);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocol.httpAquireCheckcode(client, mobile);
		int id = HttpProtocol.httpRegister(client, StubServer.shared().checkCodeFor(mobile), null, nickname, null,
				null, mobile, 0, SessionManager.DEFAULT_LATITUDE, SessionManager.DEFAULT_LONGITUDE);
		HttpProtocol.mSessionId = sessionId;
		HttpProtocol.mUserId = userId;
		assertTrue("register " + mobile, id > 0);
		return mobile;
	}

	/** Builds the launcher through its whole start; any earlier start ends first. */
	public static BailinMain start() {
		stop();
		return tab(BailinMain.class);
	}

	/**
	 * The app leaves the screen (Home) and the device ends its process, which runs no onDestroy;
	 * then it starts again: Config and the session are read back from the saved file.
	 */
	public static BailinMain restart() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).pause().stop();
		}
		started.clear();
		// the process's threads end with it
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		ReflectionHelpers.setStaticField(Config.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SessionManager.class, "mInstance", null);
		SessionManager.isLogined = false;
		SessionManager.userProfile = null;
		return start();
	}

	/** Builds an activity of the app (a tab's, say) and keeps it until stop(). */
	public static <T extends Activity> T tab(Class<T> activity) {
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		started.add(controller);
		return controller.get();
	}

	/**
	 * Builds the screen that an Intent of the app names (a started activity's), kept until stop().
	 * The activity gets the Intent as a device hands it on: through a Parcel, so its extras are
	 * copies.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activity, parcelled(intent)).setup();
		started.add(controller);
		return controller.get();
	}

	/** The device is turned: the screen is built again, as a new activity, which is returned. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T turn(T activity) {
		for (ActivityController<? extends Activity> controller : started) {
			if (controller.get() == activity) {
				return (T) controller.recreate().get();
			}
		}
		throw new AssertionError("not started: " + activity);
	}

	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/**
	 * Idles the main looper until done holds, giving background HTTP time in between; fails after
	 * about ten seconds.
	 */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Lets background threads run, the main looper not, until a message waits in its queue; fails
	 * after about ten seconds.
	 */
	public static void waitForMessage() {
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("no message", !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The texts of the visible TextViews (buttons too) under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The text of the last CustomToast shown. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
	}

	/**
	 * Closes what start() and tab() built, newest first, as back does (finish, then destroy): the
	 * launcher's sync loop stops.
	 */
	public static void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).get().finish();
			started.get(i).pause().stop().destroy();
		}
		started.clear();
	}
}
