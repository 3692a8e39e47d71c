/*
 * Exercises the update check that the launcher runs during start, against a StubServer that
 * publishes a version and its notes. A newer version shows a dialog with the notes; accepting it
 * downloads the release file and starts the package installer on it. An equal version shows no
 * dialog, versions compare part by part as numbers, and an unreachable site shows the network
 * warning, whose button opens the device settings. Each test gets the server from BailinRun.reset
 * and ends with BailinRun.stop.
 */
package com.pridato.android.bailin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.pridato.android.bailin.client.file.UpdateManager;
import com.pridato.android.bailin.client.ui.activity.BailinMain;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The update check that the start runs. */
@RunWith(RobolectricTestRunner.class)
public class BailinUpdateTest {
	/**
	 * Replaced before each test; tests publish on it before start, because the check runs during
	 * start.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = BailinRun.reset();
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Published before start, since the dialog is read right after start returns.
		server.publish("1.1", "发布需求更快了");
		BailinMain main = BailinRun.start();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the release notes as published.
		assertEquals("发布需求更快了", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download completes after the click returns, so the test polls until an activity has
		// been started.
		BailinRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

		// getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the release file the server offers, downloaded
		assertEquals("APK 1.1", new String(Files.readAllBytes(Paths.get(install.getData().getPath())), UTF_8));
	}

	@Test
	public void versionsCompareAsNumbersPartByPart() throws Exception {
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo installed = packages.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
		// Installed 1.9 against published 1.10: compared as strings, "1.10" sorts below "1.9" and
		// nothing would be offered; compared part by part, 10 > 9, so the dialog appears.
		installed.versionName = "1.9";
		shadowOf(packages).installPackage(installed);
		server.publish("1.10", "发布需求更快了");
		BailinRun.start();
		assertEquals("发布需求更快了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSameVersionOffersNothing() {
		// The published version equals the installed one, so no dialog is expected.
		server.publish("1.0", "发布需求更快了");
		BailinRun.start();
		// Robolectric resets the latest dialog between tests, so null here means none was shown in
		// this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUnreachableSiteShowsTheNetworkWarning() throws Exception {
		// A port bound and released when the try ends leaves an address with no listener, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			UpdateManager.UPGRADESITE = "http://127.0.0.1:" + closed.getLocalPort();
		}
		BailinMain main = BailinRun.start();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.networkwarning), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BailinRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The warning's positive button opens the device's settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
