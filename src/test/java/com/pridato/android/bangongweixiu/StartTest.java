/*
 * Runs the app under Robolectric with a number registered through AppStarter. It then checks the
 * five tab labels and that the session's command service answers the nearby-requests call at the
 * current position. It also checks that login ends with that number in the user profile, the
 * target SDK, and that the first tab settles on its empty-request state with no failure shown.
 * Login and the empty button are awaited through AppStarter.waitFor instead of being checked once.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.BrowseRequests;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * JUnit runs this after each test even when an assertion fails, so AppStarter.stop is still
	 * reached.
	 */
	@After
	public void tearDown() {
		AppStarter.stop();
	}

	@Test
	public void startShowsTheFiveTabsAndLogsInWithTheSavedMobile() throws Exception {
		AppStarter.reset();
		assertTrue(AppStarter.register("13800138000") > 0);

		MainTab main = AppStarter.start("13800138000");
		assertEquals(Arrays.asList("看需求", "我需要", "我的", "我提供", "更多"), AppStarter.tabLabels(main));
		assertNotNull(SessionManager.getInstance().getCmdService().getLatestRequests(
				SessionManager.current_latitude_d, SessionManager.current_longitude_d));
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		assertEquals("13800138000", SessionManager.userProfile.mobile);
		// 检查更新在主线程上读网络：目标SDK不能高于10
		assertEquals(10, main.getApplicationInfo().targetSdkVersion);

		// the first tab, built with the launcher, loads the nearby requests
		Activity first = AppStarter.openTab(main, 0);
		assertTrue(first instanceof BrowseRequests);
		// The button turning VISIBLE, together with request_failed checked as GONE below, is what
		// tells an empty answer apart from a failed one.
		assertTrue(AppStarter.waitFor(() -> first.findViewById(R.id.empty_request_button).getVisibility() == View.VISIBLE));
		// the server answered with no requests: nothing failed
		assertEquals(View.GONE, first.findViewById(R.id.request_failed).getVisibility());
		System.out.println("tabs: " + AppStarter.tabLabels(main));
		System.out.println("first tab: " + AppStarter.texts(first.getWindow().getDecorView()));
	}
}
