/*
 * Robolectric tests of the More tab: the plugin switch that starts and stops FloatService, and the
 * plugin state surviving a restart together with the post tab's hints and the last location. The
 * tests also cover the feedback, more-software, about and exit entries. device is the
 * application's shadow; it records the started and stopped services, which the tests read one at a
 * time.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.About;
import com.pridato.android.bailin.client.ui.activity.BailinMain;
import com.pridato.android.bailin.client.ui.activity.More;
import com.pridato.android.bailin.client.ui.activity.PostRequest;
import com.pridato.android.bailin.service.FloatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BailinMoreTest {
	private ShadowApplication device;

	@Before
	public void setUp() {
		BailinRun.reset();
		// Taken after the reset, so only services started in this test are recorded.
		device = shadowOf(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	@Test
	public void pluginSwitchStartsAndStopsFloatService() {
		BailinRun.start();
		More more = BailinRun.tab(More.class);
		TextView label = (TextView) more.findViewById(R.id.plugin_text);
		assertEquals(more.getString(R.string.start_plugin), label.getText().toString());
		// Each click toggles the plugin. The first click starts FloatService and relabels the
		// entry close_plugin, and the second stops it and restores start_plugin.
		more.findViewById(R.id.plugin_layout).performClick();
		assertEquals(FloatService.class.getName(), device.getNextStartedService().getComponent().getClassName());
		assertEquals(more.getString(R.string.close_plugin), label.getText().toString());
		more.findViewById(R.id.plugin_layout).performClick();
		assertEquals(FloatService.class.getName(), device.getNextStoppedService().getComponent().getClassName());
		assertEquals(more.getString(R.string.start_plugin), label.getText().toString());
	}

	@Test
	public void thePluginTheHintsAndTheLocationSurviveARestart() {
		// The saved state depends on BailinRun.dataFolder succeeding, so this is asserted before
		// anything is saved.
		assertTrue(BailinRun.dataFolder());
		BailinMain main = BailinRun.start();
		BailinRun.tab(More.class).findViewById(R.id.plugin_layout).performClick();
		PostRequest post = BailinRun.tab(PostRequest.class);
		post.findViewById(R.id.input_hint).performClick();
		// Tapping both hints dismisses them, and after the restart the input hint stays gone.
		post.findViewById(R.id.block_hint).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.230416);
		fix.setLongitude(121.473701);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Running the main looper delivers the simulated location to the app before the latitude
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31.230416, SessionManager.current_latitude_d, 1e-6);

		// Cleared, so the next started service can only come from the restart.
		device.clearStartedServices();
		BailinRun.restart();
		// The plugin was on before the restart, so the restarted app starts FloatService by
		// itself.
		assertEquals(FloatService.class.getName(), device.getNextStartedService().getComponent().getClassName());
		More more = BailinRun.tab(More.class);
		assertEquals(more.getString(R.string.close_plugin),
				((TextView) more.findViewById(R.id.plugin_text)).getText().toString());
		assertEquals(View.GONE, BailinRun.tab(PostRequest.class).findViewById(R.id.input_hint).getVisibility());
		assertEquals(31.230416, SessionManager.current_latitude_d, 1e-6);
		assertEquals(121.473701, SessionManager.current_longitude_d, 1e-6);
	}

	@Test
	public void feedbackMoreSoftwareAboutAndExit() {
		BailinRun.start();
		More more = BailinRun.tab(More.class);
		more.findViewById(R.id.feed_back_layout).performClick();
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(feedback.isShowing());
		feedback.dismiss();
		more.findViewById(R.id.more_software_layout).performClick();
		// A different dialog object proves that more-software opened its own dialog rather than
		// reshowing the dismissed feedback one.
		assertNotSame(feedback, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		more.findViewById(R.id.about_layout).performClick();
		assertEquals(About.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		About about = BailinRun.tab(About.class);
		// The version line is the about_edition string followed by a space and 1.0.
		assertEquals(about.getString(R.string.about_edition) + " 1.0",
				((TextView) about.findViewById(R.id.about_edition)).getText().toString());

		more.findViewById(R.id.exit_btn).performClick();
		// The exit button finishes the More activity.
		assertTrue(more.isFinishing());
	}
}
