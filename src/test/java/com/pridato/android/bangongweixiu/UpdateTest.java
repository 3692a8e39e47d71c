/*
 * Tests the update check that starting the app runs, each test against the stub server that
 * AppStarter.reset hands back. A published newer release shows its info in a dialog, and accepting
 * it ends in an install intent for the downloaded file. Version 1.10 counts as newer than 1.9, and
 * the same version shows no dialog. An unreachable site shows the network warning, whose button
 * opens the system settings.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.pridato.android.bangongweixiu.client.file.UpdateManager;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The update check that the launcher runs at the start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = AppStarter.reset();
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndOpenedForInstall() throws Exception {
		server.publish("2.0", "新增报修进度提醒");
		final MainTab main = AppStarter.start(null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新增报修进度提醒", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek waits without taking the intent, so getNextStartedActivity below still finds it;
		// the intent only appears once the download is done, hence the wait.
		assertTrue(AppStarter.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the release file the server offers, downloaded
		assertEquals("APK 2.0", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void versionsCompareByTheNumbersOfTheirParts() {
		Application app = RuntimeEnvironment.getApplication();
		// With the app at 1.9 and the release at 1.10, a text comparison would rank 1.10 lower
		// ('1' sorts before '9'). The offer appearing therefore shows the parts are compared as
		// numbers, 10 against 9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		server.publish("1.10", "新增报修进度提醒");
		AppStarter.start(null);
		assertEquals("新增报修进度提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSameVersionOffersNothing() {
		server.publish("1.0", "新增报修进度提醒");
		AppStarter.start(null);
		// Null means no dialog of any kind was shown, the network warning included.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUnreachableSiteShowsTheNetworkWarning() throws Exception {
		// Port 0 gets a free port, and closing it before start leaves an address that refuses
		// connections, so the check cannot reach the site.
		ServerSocket closed = new ServerSocket(0);
		UpdateManager.UPGRADESITE = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		final MainTab main = AppStarter.start(null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.networkwarning), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppStarter.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
