/*
 * Posts requests from tab 1 of MainTab against the StubServer that AppStarter.reset returns, and
 * checks both the screens and what the server stored. A post runs through PostRequest's form and
 * ConfirmPost, and optionally ChooseProvider or ChooseFriends, each opened from the intent the
 * previous screen started. result hands each finished screen's result back one step at a time. A
 * successful post ends in a WeiboDialog whose share button posts a status. The other tests cover
 * validation, a user without a mobile, forbidden words, an unreachable server and empty choice
 * lists.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.ChooseFriends;
import com.pridato.android.bangongweixiu.client.ui.activity.ChooseProvider;
import com.pridato.android.bangongweixiu.client.ui.activity.ConfirmPost;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.activity.PostRequest;
import com.pridato.android.bangongweixiu.client.ui.activity.Register;
import com.pridato.android.bangongweixiu.client.ui.view.WeiboDialog;
import com.pridato.android.bangongweixiu.service.CmdService;
import com.pridato.android.bangongweixiu.service.net.HttpProtocol;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import weibo4android.Weibo;

/**
 * The post tab: a request posted directly, to chosen providers, to friends, and shared on Weibo.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	private StubServer server;
	private MainTab main;

	@Before
	public void setUp() {
		server = AppStarter.reset();
		// These SessionManager fields are static, so every test sets them: hints off, and the
		// location at the defaults that the provider distances are measured from.
		SessionManager.showinputhint = false;
		SessionManager.showtimehint = false;
		SessionManager.showadvancehint = false;
		SessionManager.current_latitude_d = SessionManager.DEFAULT_LATITUDE;
		SessionManager.current_longitude_d = SessionManager.DEFAULT_LONGITUDE;
		// Weibo.statuses is static too; it is emptied so that each share test sees only its own
		// status.
		Weibo.statuses.clear();
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	@Test
	public void postDirectlyShowsSuccessAndTheRequestStandsInMyRequests() throws Exception {
		PostRequest page = start("13800138000");
		// only the sync below may bring the new request, so that the list grows by one then
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		ConfirmPost confirm = fill(page, R.id.other_btn, "修水管", "厨房水管漏了");
		// The confirm page puts the chosen tag into its name line and reports the one-day expiry
		// that fill picked.
		assertEquals("我需要修水管", text(confirm.findViewById(R.id.name_conf_textview)));
		assertEquals("您需要您的需求在1天内完成", text(confirm.findViewById(R.id.time_conf_textview)));
		confirm.findViewById(R.id.conf_post_btn).performClick();
		// ConfirmPost finishing marks the post as done; only then can its result go back to
		// PostRequest, which shows the WeiboDialog.
		assertTrue(AppStarter.waitFor(confirm::isFinishing));
		result(page, confirm);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WeiboDialog && dialog.isShowing());

		Activity my = AppStarter.openTab(main, 2);
		ListView list = (ListView) my.findViewById(R.id.my_requests_lv);
		// The count is read before the sync so that the wait below checks for exactly one new row,
		// and row 0 is expected to be that newest request.
		int before = list.getAdapter().getCount();
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		assertTrue(AppStarter.waitFor(() -> list.getAdapter().getCount() == before + 1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("我需要修水管", text(row.findViewById(R.id.item)));
		assertEquals("厨房水管漏了", text(row.findViewById(R.id.description)));
	}

	@Test
	public void postToChosenProvidersListsThemAndSendsTheChosenNumbers() throws Exception {
		// Two providers of the same tag. The first is at the default point the app reports; the
		// second is 0.1 degrees of latitude north, about 0.1 × 111 = 11.1 km. Only the first is
		// authorized.
		provider("张师傅", "13900139001", SessionManager.DEFAULT_LATITUDE, "修水管");
		provider("李师傅", "13900139002", SessionManager.DEFAULT_LATITUDE + 0.1, "修水管");
		server.authorize("13900139001");
		PostRequest page = start("13800138000");
		ConfirmPost confirm = fill(page, R.id.other_btn, "修水管", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		ChooseProvider choose;
		// the server answers once the screen is up; the list changes on the main thread only
		synchronized (server) {
			choose = AppStarter.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		}
		ListView list = (ListView) choose.findViewById(R.id.provider_list);
		assertTrue(AppStarter.waitForMessage());
		// The first message handled leaves the list empty; the rows come only with the server's
		// answer, which the next wait catches.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(AppStarter.waitFor(() -> list.getAdapter().getCount() == 2));
		View near = list.getAdapter().getView(0, null, list);
		View far = list.getAdapter().getView(1, null, list);
		// The near provider, at the same spot, shows the under-1-km text and its badge; the far
		// one shows 11.1 km and no badge.
		assertEquals(Arrays.asList("张师傅", "距离：1公里以内"), AppStarter.texts(near));
		assertEquals(Arrays.asList("李师傅", "距离：11.1公里"), AppStarter.texts(far));
		assertEquals(View.VISIBLE, near.findViewById(R.id.authorized_img).getVisibility());
		assertEquals(View.GONE, far.findViewById(R.id.authorized_img).getVisibility());

		// After this click on the far row its checkbox reads unchecked, and at the end the
		// server's targets hold only the near provider's number.
		list.performItemClick(far, 1, 1);
		// the near row's view reused for the far provider, as when the list scrolls
		View reused = list.getAdapter().getView(1, near, list);
		// Passing near as convertView checks that getView resets the badge and checkbox for the
		// new row rather than keeping the near row's state.
		assertEquals(View.GONE, reused.findViewById(R.id.authorized_img).getVisibility());
		assertFalse(((CheckBox) reused.findViewById(R.id.provider_ckbx)).isChecked());
		choose.findViewById(R.id.advanced_post_request).performClick();
		assertTrue(AppStarter.waitFor(choose::isFinishing));
		assertEquals("发布成功", AppStarter.toast());
		// ChooseProvider's result goes to ConfirmPost, which then finishes; ConfirmPost's result
		// then goes to PostRequest, which shows the WeiboDialog.
		result(confirm, choose);
		assertTrue(confirm.isFinishing());
		result(page, confirm);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
		assertEquals(Set.of("13900139001"), newestRequest("targets"));
	}

	@Test
	public void askFriendsSendsTheConsultToTheChosenFriends() throws Exception {
		// Both friends are registered on the server and put in the phone's contacts, so
		// ChooseFriends lists two rows.
		AppStarter.register("13700137001");
		AppStarter.register("13700137002");
		AppStarter.contacts("老王", "13700137001", "老李", "13700137002");
		PostRequest page = start("13800138000");
		ConfirmPost confirm = fill(page, R.id.consult_btn, "附近哪家医院好？", "孩子发烧了");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		ChooseFriends choose = AppStarter.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		assertEquals("发给选中的好友", text(choose.findViewById(R.id.title)));
		ListView list = (ListView) choose.findViewById(R.id.provider_list);
		assertTrue(AppStarter.waitFor(() -> list.getAdapter().getCount() == 2));
		// After this click on the second friend's row, the server's targets hold the first
		// friend's number and not the second's.
		View li = list.getAdapter().getView(1, null, list);
		assertEquals("老李", text(li.findViewById(R.id.choosefriend_name)));
		list.performItemClick(li, 1, 1);
		choose.findViewById(R.id.advanced_post_request).performClick();
		assertTrue(AppStarter.waitFor(choose::isFinishing));
		assertEquals("发布成功", AppStarter.toast());
		result(confirm, choose);
		assertTrue(confirm.isFinishing());

		Set<String> targets = newestRequest("targets");
		assertTrue(targets.contains("13700137001"));
		assertFalse(targets.contains("13700137002"));
		// the box "同时让附近的人看到" was left ticked
		assertTrue((Boolean) newestRequest("show"));
	}

	@Test
	public void aWifiOnlyDevicePostsARequest() throws Exception {
		// Makes wifi the active network and clears the mobile network's info, so the post has to
		// go through with no mobile network entry.
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		connectivity.setActiveNetworkInfo(wifi);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		post(start("13800138000"), "每天傍晚一小时");
		assertTrue(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
	}

	@Test
	public void shareOnWeiboSignsInThroughTheCallbackAndSharesTheRequest() throws Exception {
		PostRequest page = start("13800138000");
		post(page, "每天傍晚一小时");
		// With no saved token, the share button sends the user off with an ACTION_VIEW intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
		Intent authorize = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, authorize.getAction());
		// the browser comes back to PostRequest's sina://weibo filter
		AppStarter.open(new Intent(authorize).setClass(page, PostRequest.class));
		// The share runs once the callback intent reaches PostRequest. The toast marks its end,
		// and Weibo.statuses then holds the one status built from the tag and the description.
		assertTrue(AppStarter.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("分享成功", AppStarter.toast());
		assertEquals(Collections.singletonList("遛狗，详情：每天傍晚一小时，报酬：0元。附近有谁能帮帮忙吗？"), Weibo.statuses);
	}

	@Test
	public void aShareWithATokenWeiboDidNotIssueShowsTheFailure() throws Exception {
		// With a token and secret already saved in the WeiBo preferences, the share skips the
		// browser. Weibo never issued this pair, so the share fails and no status is stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("WeiBo", Context.MODE_PRIVATE).edit()
				.putString("token", "old").putString("secret", "pair").commit();
		PostRequest page = start("13800138000");
		post(page, "每天傍晚一小时");
		ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
		assertTrue(AppStarter.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("分享失败", AppStarter.toast());
		assertTrue(Weibo.statuses.isEmpty());
	}

	@Test
	public void theFormRefusesAnEmptyOrLongNameAndSendsAUserWithoutMobileToRegister() throws Exception {
		PostRequest page = start(null);
		EditText name = (EditText) page.findViewById(R.id.edit_request_name);
		View next = page.findViewById(R.id.post_request_next);
		ViewFlipper pages = (ViewFlipper) page.findViewById(R.id.flipper);
		// A name of only spaces keeps the form on page 0. So does the 17-character name that
		// follows, one over the 16 the toast allows.
		name.setText("  ");
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		name.setText("一二三四五六七八九十一二三四五六七");
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertEquals("需求名称不能超过16个字", AppStarter.toast());

		// With no mobile saved, posting from the confirm page starts Register and leaves
		// ConfirmPost open.
		ConfirmPost confirm = fill(page, R.id.other_btn, "搬家", "");
		confirm.findViewById(R.id.conf_post_btn).performClick();
		assertEquals(Register.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void forbiddenWordsShowTheServersMessage() throws Exception {
		PostRequest page = start("13800138000");
		// The description is the first entry of the stub's forbidden list. The refusal still
		// finishes ConfirmPost, and the post page shows the server's message instead of the Weibo
		// dialog.
		ConfirmPost confirm = fill(page, R.id.other_btn, "代取快递", StubServer.FORBIDDEN_WORDS.get(0));
		confirm.findViewById(R.id.conf_post_btn).performClick();
		assertTrue(AppStarter.waitFor(confirm::isFinishing));
		result(page, confirm);
		assertEquals("需求中不能包含违禁词汇！", AppStarter.toast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
	}

	@Test
	public void aPostOrConsultTheServerCannotTakeIsNotReportedAsPosted() throws Exception {
		PostRequest page = start("13800138000");
		// Binding port 0 takes a free port, and the socket closes at the end of the try. The base
		// URL then points at a local port nobody listens on, so each request fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			HttpProtocol.mStrBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/controllers/";
		}
		// One round as a request and one as a consult; the back button returns the form to its
		// first page before the next round.
		for (int tag : new int[] { R.id.other_btn, R.id.consult_btn }) {
			ConfirmPost confirm = fill(page, tag, tag == R.id.other_btn ? "开锁" : "附近哪里能修车？", "");
			confirm.findViewById(R.id.conf_post_btn).performClick();
			assertTrue(AppStarter.waitFor(confirm::isFinishing));
			result(page, confirm);
			assertEquals("操作失败！", AppStarter.toast());
			assertFalse(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
			page.findViewById(R.id.post_request_back).performClick();
		}
	}

	@Test
	public void nobodyToChooseShowsTheEmptyLists() throws Exception {
		PostRequest page = start("13800138000");
		ConfirmPost confirm = fill(page, R.id.other_btn, "修电脑", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		Activity providers = AppStarter.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		View noProvider = providers.findViewById(R.id.provider_liset_empty);
		assertTrue(AppStarter.waitFor(() -> noProvider.getVisibility() == View.VISIBLE));

		// Back returns the form to its first page so that the consult can be filled in; the
		// friends screen uses the same empty-view id.
		page.findViewById(R.id.post_request_back).performClick();
		confirm = fill(page, R.id.consult_btn, "孩子上哪所学校好？", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		Activity friends = AppStarter.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		View noFriend = friends.findViewById(R.id.provider_liset_empty);
		assertTrue(AppStarter.waitFor(() -> noFriend.getVisibility() == View.VISIBLE));
		assertEquals("通讯录里还没有好友注册", text(noFriend));
	}

	@Test
	public void aLocationFixReachesThePostPage() {
		PostRequest page = start(null);
		View address = page.findViewById(R.id.current_address);
		assertEquals(View.VISIBLE, address.getVisibility());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(SessionManager.DEFAULT_LATITUDE);
		fix.setLongitude(SessionManager.DEFAULT_LONGITUDE);
		shadowOf(locations).simulateLocation(fix);
		// the geocoder finds no address here: the page hides the one it showed
		assertTrue(AppStarter.waitFor(() -> address.getVisibility() == View.GONE));
	}

	/** Starts the app with this mobile saved (none: null), logged in, and opens the post tab. */
	private PostRequest start(String mobile) {
		if (mobile != null) {
			// register must return a positive value before the app starts with that mobile saved.
			assertTrue(AppStarter.register(mobile) > 0);
		}
		main = AppStarter.start(mobile);
		if (mobile != null) {
			// Only a saved mobile leads to a login, so the wait is skipped for null.
			assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		}
		return (PostRequest) AppStarter.openTab(main, 1);
	}

	/**
	 * Page one: a first-level tag, then the tag of its cloud that names the request; page two: the
	 * description and 1 day; submit opens ConfirmPost.
	 */
	private static ConfirmPost fill(PostRequest page, int firstLevelTag, String tag, String description) {
		// The first-level button fills the tag cloud. Every TextView child whose text equals tag
		// is clicked, and none is clicked if nothing matches.
		page.findViewById(firstLevelTag).performClick();
		ViewGroup cloud = (ViewGroup) page.findViewById(R.id.tags);
		for (int i = 0; i < cloud.getChildCount(); i++) {
			if (cloud.getChildAt(i) instanceof TextView && tag.equals(text(cloud.getChildAt(i)))) {
				cloud.getChildAt(i).performClick();
			}
		}
		((EditText) page.findViewById(R.id.edit_request_description)).setText(description);
		page.findViewById(R.id.btn_set_expired).performClick();
		// Index 5 is the sixth choice in the expiry dialog, the one the confirm page reports as
		// one day.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		page.findViewById(R.id.post_request_directly).performClick();
		return AppStarter.open(shadowOf(page).getNextStartedActivityForResult().intent);
	}

	/** Posts "遛狗" directly, up to the Weibo dialog. */
	private static void post(PostRequest page, String description) {
		ConfirmPost confirm = fill(page, R.id.other_btn, "遛狗", description);
		confirm.findViewById(R.id.conf_post_btn).performClick();
		assertTrue(AppStarter.waitFor(confirm::isFinishing));
		result(page, confirm);
	}

	/** Hands the finished activity's result to the one that started it, as the framework does. */
	private static void result(Activity caller, Activity finished) {
		// The result code and intent are read from the finished activity's shadow, so the handover
		// only holds once finish has run.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/**
	 * Registers another phone's user at this latitude who provides label. The app's own session
	 * is not started yet, so it is not kept.
	 */
	private void provider(String nickname, String mobile, double latitude, String label) {
		// The check code is requested first so that checkCodeFor can return the one issued for
		// this mobile. httpPostSetting then gives the user label, and a reason of 0 is the success
		// the test requires.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocol.httpAquireCheckcode(client, mobile);
		assertTrue(HttpProtocol.httpRegister(client, server.checkCodeFor(mobile), null, nickname, null, null, mobile,
				0, latitude, SessionManager.DEFAULT_LONGITUDE) > 0);
		assertEquals(0, HttpProtocol.httpPostSetting(client, 0, label).reason);
	}

	/** A field of the newest request the server holds. */
	@SuppressWarnings("unchecked")
	private <T> T newestRequest(String field) {
		// requests is a private StubServer list read by reflection; the last entry is the newest,
		// and an empty list makes get(-1) throw.
		List<Object> requests = ReflectionHelpers.getField(server, "requests");
		return (T) ReflectionHelpers.getField(requests.get(requests.size() - 1), field);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
