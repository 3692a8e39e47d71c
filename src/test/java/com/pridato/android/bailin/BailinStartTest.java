/*
 * Starts the launcher under Robolectric with a registered user's mobile saved in SessionManager,
 * then checks three things: the five tabs it builds, the login that follows, and the first tab's
 * empty state. Each tab is recorded as its indicator's first text plus its content intent's short
 * class name, so one string checks both label and screen. tearDown calls BailinRun.stop after the
 * test.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.BailinMain;
import com.pridato.android.bailin.client.ui.activity.BrowseRequests;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class BailinStartTest {

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	@Test
	public void startShowsFiveTabsAndLogsInWithTheSavedMobile() throws Exception {
		BailinRun.reset();
		String mobile = BailinRun.registerUser("小林");
		// Set before start, so the login that start triggers uses this mobile; the profile's
		// mobile is later compared against it.
		SessionManager.mobile = mobile;

		BailinMain main = BailinRun.start();
		// Robolectric's TabHost keeps the tabs in its shadow, not in the TabWidget
		List<String> tabs = new ArrayList<>();
		// No upper bound: the loop ends only when the shadow throws IndexOutOfBoundsException past
		// the last tab, so five tabs record indices 0 to 4 and the loop stops at 5.
		for (int i = 0; ; i++) {
			main.getTabHost().setCurrentTab(i);
			TabHost.TabSpec spec;
			try {
				spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			ShadowTabHost.ShadowTabSpec tab = Shadow.extract(spec);
			tabs.add(BailinRun.texts(tab.getIndicatorAsView()).get(0) + " " + tab.getContentAsIntent().getComponent().getShortClassName());
		}
		System.out.println("tabs: " + tabs);
		assertEquals(List.of("看需求 .client.ui.activity.BrowseRequests", "我需要 .client.ui.activity.PostRequest",
				"我的 .client.ui.activity.MyBailin", "我提供 .client.ui.activity.PostProvide",
				"更多 .client.ui.activity.More"), tabs);

		// The login finishes after start returns, so waitFor polls before userProfile is read,
		// which could still be null earlier.
		BailinRun.waitFor(() -> SessionManager.isLogined);
		assertEquals(mobile, SessionManager.userProfile.mobile);
		// the update check reads the network on the main thread, which targets above 10 forbid
		assertEquals(10, main.getApplicationInfo().targetSdkVersion);
		// A sync round is run directly and must report success before the first tab is checked.
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());

		BrowseRequests browse = BailinRun.tab(BrowseRequests.class);
		View refresh = browse.findViewById(R.id.empty_request_button);
		// With one registered user and nothing posted, the first tab ends in its empty state;
		// waitFor polls until its refresh button shows.
		BailinRun.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		System.out.println("first tab: " + BailinRun.texts(browse.getWindow().getDecorView()));
	}
}
