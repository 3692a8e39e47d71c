package com.pridato.android.bailin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pridato.android.bailin.client.file.UpdateManager;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.BailinMain;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * Starts bailin under Robolectric against the replacement server. A job test goes:
 *
 * <pre>
 * StubServer server = BailinRun.reset();              // empty server, app pointed at it, no session
 * SessionManager.mobile = BailinRun.registerUser("Li"); // a user on the server, saved as the app's
 * BailinRun.start();                                  // the launcher: service, sync loop, login
 * BailinRun.waitFor(() -> SessionManager.isLogined);
 * MyBailin my = BailinRun.tab(MyBailin.class);        // a tab's activity, as the host would build it
 * ... click, then BailinRun.waitFor(condition) for what the background threads bring ...
 * BailinRun.stop();                                   // in @After: ends them, and the sync loop
 * </pre>
 */
public class BailinRun {
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	private static int lastMobile = 0;

	/**
	 * Empties the server, points HttpProtocol and UpdateManager at it and clears the session. Any
	 * sound plays as a second of silence (Robolectric's MediaPlayer must be told the media).
	 */
	public static StubServer reset() {
		stop();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		StubServer server = StubServer.shared();
		server.reset();
		HttpProtocol.mStrBaseUrl = server.baseUrl();
		UpdateManager.UPGRADESITE = server.siteUrl();
		SessionManager.getInstance();
		SessionManager.isLogined = false;
		SessionManager.userProfile = null;
		SessionManager.mobile = null;
		return server;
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

	/** Builds an activity of the app (a tab's, say) and keeps it until stop(). */
	public static <T extends Activity> T tab(Class<T> activity) {
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		started.add(controller);
		return controller.get();
	}

	/** Builds the activity that an intent of the app names (shadowOf(activity).getNextStartedActivity()). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		started.add(controller);
		return controller.get();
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

	/** Destroys what start() and tab() built, newest first: the launcher's sync loop stops. */
	public static void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).pause().stop().destroy();
		}
		started.clear();
	}
}
