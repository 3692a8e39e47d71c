package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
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
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pridato.android.bangongweixiu.client.file.UpdateManager;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.service.CmdService;
import com.pridato.android.bangongweixiu.service.net.HttpProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Starts this variant under Robolectric against the replacement server, for its tests.
 * In a Robolectric test of this package:
 *
 *   StubServer server = AppStarter.reset();          // empty server, app pointed at it, no session
 *   AppStarter.register("13800138000");              // a user on the server (app session untouched)
 *   AppStarter.contacts("Wang", "13800138001");      // the phone's contacts: name, number, ...
 *   MainTab main = AppStarter.start("13800138000");  // the launcher and its first tab, mobile saved
 *   AppStarter.waitFor(() -> SessionManager.isLogined);
 *   AppStarter.waitForMessage();                     // a thread's message waits, main looper not run
 *   MyBailin my = (MyBailin) AppStarter.openTab(main, 2);  // a tab's activity, as the host has it
 *   AppStarter.open(new Intent(app, FirstLevelChat.class).putExtra(...));  // any other screen
 *   SessionManager.getInstance().getCmdService().syncAllData();  // a sync round now, then waitFor
 *   AppStarter.takePicture(activity, Color.RED);     // the camera (or pickPicture: the gallery) answers
 *   AppStarter.restart();                            // Home, the process ends, the app starts again
 *   ...
 *   @After: AppStarter.stop();                       // destroys them: the sync loop stops
 *
 * Static state lives on from test to test (SessionManager, the adapters' lists, HttpProtocol's
 * caches): reset() clears the session and the saved settings only.
 */
public class AppStarter {

	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private static final Map<Integer, Activity> openTabs = new HashMap<Integer, Activity>();

	/**
	 * Empties the server, points HttpProtocol and UpdateManager at it, creates the app's data
	 * folder with no saved settings (the session reads them anew), leaves no user logged in, and
	 * lets sounds play; the device has an SD card and a media store.
	 */
	public static StubServer reset() {
		StubServer server = StubServer.shared();
		server.reset();
		HttpProtocol.mStrBaseUrl = server.baseUrl();
		UpdateManager.UPGRADESITE = server.siteUrl();
		new File("/data/data/com.pridato.android.bangongweixiu").mkdirs();
		Config.getmInstance().clear();
		ReflectionHelpers.setStaticField(SessionManager.class, "mInstance", null);
		SessionManager.getInstance();
		SessionManager.mobile = null;
		SessionManager.isLogined = false;
		SessionManager.userProfile = null;
		SessionManager.pluginopen = false;
		HttpProtocol.mSessionId = "dummyid";
		HttpProtocol.mUserId = -1;
		// the device plays any sound (the new-message notification's)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		return server;
	}

	/**
	 * Registers a user with this mobile on the server, as Register would, and returns its id. The
	 * app's own session (HttpProtocol's static fields) is left as it was.
	 */
	public static int register(String mobile) {
		String sessionId = HttpProtocol.mSessionId;
		int userId = HttpProtocol.mUserId;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocol.httpAquireCheckcode(client, mobile);
		int id = HttpProtocol.httpRegister(client, StubServer.shared().checkCodeFor(mobile), null, null, null, null,
				mobile, 0, SessionManager.DEFAULT_LATITUDE, SessionManager.DEFAULT_LONGITUDE);
		HttpProtocol.mSessionId = sessionId;
		HttpProtocol.mUserId = userId;
		return id;
	}

	/**
	 * Builds the launcher, with savedMobile (or null) as the saved login mobile, and its current
	 * tab's activity, as the device shows them.
	 */
	public static MainTab start(String savedMobile) {
		SessionManager.mobile = savedMobile;
		MainTab main = open(new Intent(RuntimeEnvironment.getApplication(), MainTab.class));
		openTab(main, main.getTabHost().getCurrentTab());
		return main;
	}

	/**
	 * The app leaves the screen (Home) and the device ends its process, which runs no onDestroy;
	 * then it starts again: Config and the session are read back from the saved file.
	 */
	public static MainTab restart() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).pause().stop();
		}
		started.clear();
		openTabs.clear();
		// the process's threads end with it
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		ReflectionHelpers.setStaticField(Config.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SessionManager.class, "mInstance", null);
		SessionManager.isLogined = false;
		SessionManager.userProfile = null;
		MainTab main = open(new Intent(RuntimeEnvironment.getApplication(), MainTab.class));
		openTab(main, main.getTabHost().getCurrentTab());
		return main;
	}

	/** The launcher's tabs, in order (Robolectric's TabHost keeps them in its shadow). */
	public static List<TabHost.TabSpec> tabs(MainTab main) {
		return ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
	}

	/** The label each tab's indicator shows. */
	public static List<String> tabLabels(MainTab main) {
		List<String> labels = new ArrayList<String>();
		for (TabHost.TabSpec spec : tabs(main)) {
			labels.addAll(texts(shadowOf(spec).getIndicatorAsView()));
		}
		return labels;
	}

	/**
	 * A tab's activity, built from the tab's intent the first time, as the tab host would
	 * (Robolectric cannot run a TabActivity's children itself).
	 */
	public static Activity openTab(MainTab main, int index) {
		if (!openTabs.containsKey(index)) {
			openTabs.put(index, open(shadowOf(tabs(main).get(index)).getContentAsIntent()));
		}
		return openTabs.get(index);
	}

	/**
	 * Builds and resumes the activity that the intent names; stop() destroys it. The activity gets
	 * the intent as a device hands it on: through a Parcel, so its extras are copies.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(activity, parcelled(intent)).setup();
			started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The device is turned: the screen is built again, as a new activity, which is returned. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T turn(T activity) {
		for (ActivityController<?> controller : started) {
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

	/** Closes what start() and open() built, the launcher last, as back does (finish, then destroy). */
	public static void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).get().finish();
			started.get(i).pause().stop().destroy();
		}
		started.clear();
		openTabs.clear();
	}

	/**
	 * Lets background threads (HTTP) run and idles the main looper, until the condition holds or
	 * ten seconds have passed; returns the condition.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/**
	 * Lets background threads run without running the main looper, until a message waits in its
	 * queue or ten seconds have passed; returns whether one waits.
	 */
	public static boolean waitForMessage() {
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/**
	 * The device's camera: answers the camera intent that activity started last with a picture of
	 * that colour, written where the intent's EXTRA_OUTPUT points, and returns the picture's file.
	 */
	public static File takePicture(Activity activity, int color) throws IOException {
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File picture = MediaStoreProvider.file(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writePicture(picture, color);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return picture;
	}

	/**
	 * The device's gallery: answers the pick intent that activity started last with the media
	 * store's Uri of a new picture of that colour, and returns the picture's file.
	 */
	public static File pickPicture(Activity activity, int color) throws IOException {
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".png");
		picture.getParentFile().mkdirs();
		writePicture(picture, color);
		Uri uri = MediaStore.scanFile(activity.getContentResolver(), picture);
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return picture;
	}

	/** Writes a PNG picture of that colour to file. */
	static void writePicture(File file, int color) throws IOException {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** What the device's providers here have in common: they store nothing, only answer queries. */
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
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The device's media store, as far as pictures go: a scanned file gets a content Uri, and a
	 * query of that Uri gives the file's path in the DATA column.
	 */
	public static class MediaStoreProvider extends DeviceProvider {

		private static final List<File> files = new ArrayList<File>();

		static File file(Uri uri) {
			return files.get((int) ContentUris.parseId(uri));
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(new File(path));
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
			return result;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
	 * The phone's contacts: a contacts provider answering the phone-number queries the app makes
	 * with these pairs of name and number.
	 */
	public static void contacts(final String... nameNumber) {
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

	/** The texts of the visible text views under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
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

	/** The text of the last CustomToast shown, or null. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
	}
}
