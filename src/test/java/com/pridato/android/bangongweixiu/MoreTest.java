/*
 * Drives the page MainTab opens as tab 4 under Robolectric and checks what its rows do. The plugin
 * row starts or stops FloatService and swaps its label. That choice, the dismissed hints and the
 * last location fix survive a restart. Feedback and more-software show dialogs, about starts
 * About, and exit finishes the page. Each test starts the app itself between the AppStarter reset
 * in setUp and the stop in tearDown.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.About;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.service.FloatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Shadow of the test application, which records the service intents the app starts and stops
	 * so they can be read back in order.
	 */
	private ShadowApplication device;

	@Before
	public void setUp() {
		AppStarter.reset();
		device = shadowOf(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	/**
	 * The label names the action the next click takes: the start text while the service is off,
	 * the close text while it runs.
	 */
	private static String pluginLabel(Activity more) {
		return ((TextView) more.findViewById(R.id.plugin_text)).getText().toString();
	}

	@Test
	public void thePluginSwitchStartsAndStopsFloatService() {
		Activity more = AppStarter.openTab(AppStarter.start(null), 4);
		assertEquals(more.getString(R.string.start_plugin), pluginLabel(more));
		more.findViewById(R.id.plugin_layout).performClick();
		// getNextStartedService takes that intent off the queue, so each assert checks one start
		// or stop and the row is shown to toggle.
		assertEquals(FloatService.class.getName(), device.getNextStartedService().getComponent().getClassName());
		assertEquals(more.getString(R.string.close_plugin), pluginLabel(more));
		more.findViewById(R.id.plugin_layout).performClick();
		assertEquals(FloatService.class.getName(), device.getNextStoppedService().getComponent().getClassName());
		assertEquals(more.getString(R.string.start_plugin), pluginLabel(more));
	}

	@Test
	public void thePluginTheHintsAndTheLocationAreKeptForTheNextStart() {
		MainTab main = AppStarter.start(null);
		AppStarter.openTab(main, 4).findViewById(R.id.plugin_layout).performClick();
		Activity post = AppStarter.openTab(main, 1);
		post.findViewById(R.id.input_hint).performClick();
		post.findViewById(R.id.block_hint).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.908722);
		fix.setLongitude(116.397499);
		// The fix is fed through the shadowed LocationManager; idling the main looper lets the
		// queued main-thread work run before the latitude is read.
		shadowOf((LocationManager) main.getSystemService(MainTab.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(39.908722, SessionManager.current_latitude_d, 1e-6);

		// Clears the start from the first launch so the assert after restart can only be met by a
		// start the restarted app makes from its saved state.
		device.clearStartedServices();
		main = AppStarter.restart();
		assertEquals(FloatService.class.getName(), device.getNextStartedService().getComponent().getClassName());
		Activity more = AppStarter.openTab(main, 4);
		assertEquals(more.getString(R.string.close_plugin), pluginLabel(more));
		assertEquals(View.GONE, AppStarter.openTab(main, 1).findViewById(R.id.input_hint).getVisibility());
		assertEquals(39.908722, SessionManager.current_latitude_d, 1e-6);
		assertEquals(116.397499, SessionManager.current_longitude_d, 1e-6);
	}

	@Test
	public void feedbackMoreSoftwareAboutAndExit() {
		Activity more = AppStarter.openTab(AppStarter.start(null), 4);
		more.findViewById(R.id.feed_back_layout).performClick();
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(feedback.isShowing());
		feedback.dismiss();
		more.findViewById(R.id.more_software_layout).performClick();
		// Shows the more-software row built a dialog of its own rather than leaving the dismissed
		// feedback dialog as the latest.
		assertNotSame(feedback, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		more.findViewById(R.id.about_layout).performClick();
		About about = AppStarter.open(shadowOf(more).getNextStartedActivity());
		assertEquals(about.getString(R.string.about_edition) + "1.0",
				((TextView) about.findViewById(R.id.about_edition)).getText().toString());

		more.findViewById(R.id.exit_btn).performClick();
		assertTrue(more.isFinishing());
	}
}
