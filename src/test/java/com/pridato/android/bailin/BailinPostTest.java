/*
 * Robolectric tests of posting from the post tab. Each test starts the app with a registered
 * mobile, or with none, and walks the screens. fill picks a tag, a description and a time limit
 * and opens ConfirmPost, which posts directly or goes on to ChooseProvider or ChooseFriends.
 * result passes each finished screen's result to its caller by hand. newestRequest reads what
 * reached the StubServer from BailinRun.reset through reflection, and Weibo.statuses collects what
 * was shared.
 */
package com.pridato.android.bailin;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.ChooseFriends;
import com.pridato.android.bailin.client.ui.activity.ChooseProvider;
import com.pridato.android.bailin.client.ui.activity.ConfirmPost;
import com.pridato.android.bailin.client.ui.activity.MyBailin;
import com.pridato.android.bailin.client.ui.activity.PostRequest;
import com.pridato.android.bailin.client.ui.activity.Register;
import com.pridato.android.bailin.client.ui.view.WeiboDialog;
import com.pridato.android.bailin.service.CmdService;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import weibo4android.Weibo;

/**
 * Posting a request from the post tab: directly, to chosen providers, to friends, and sharing it
 * on Weibo afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class BailinPostTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = BailinRun.reset();
		// All three first-use hints are switched off and the position is set to the default, so
		// every test starts from the same form. provider() also places users relative to this
		// default.
		SessionManager.showinputhint = false;
		SessionManager.showtimehint = false;
		SessionManager.showadvancehint = false;
		SessionManager.current_latitude_d = SessionManager.DEFAULT_LATITUDE;
		SessionManager.current_longitude_d = SessionManager.DEFAULT_LONGITUDE;
		// Emptied, so each test sees only its own shares.
		Weibo.statuses.clear();
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	@Test
	public void postDirectlyShowsSuccessAndTheRequestStandsInMyRequests() throws Exception {
		PostRequest page = start(BailinRun.registerUser("小林"));
		// only the sync below may bring the new request, so that the list grows by one then
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		ConfirmPost confirm = fill(page, R.id.other_btn, "修水管", "厨房水管漏了");
		assertEquals("我需要修水管", text(confirm, R.id.name_conf_textview));
		// fill picks item 5 of the time dialog, and the confirm page reports that as 1 day.
		assertEquals("您需要您的需求在1天内完成", text(confirm, R.id.time_conf_textview));
		confirm.findViewById(R.id.conf_post_btn).performClick();
		BailinRun.waitFor(confirm::isFinishing);
		result(page, confirm);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WeiboDialog && dialog.isShowing());

		MyBailin my = BailinRun.tab(MyBailin.class);
		ListView list = (ListView) my.findViewById(R.id.my_requests_lv);
		// The count is read before the sync, because only growth by exactly one is asserted.
		int before = list.getAdapter().getCount();
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		BailinRun.waitFor(() -> list.getAdapter().getCount() == before + 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("我需要修水管", text(row, R.id.item));
		assertEquals("厨房水管漏了", text(row, R.id.description));
	}

	@Test
	public void postToChosenProvidersListsThemAndSendsTheChosenNumbers() throws Exception {
		String near = provider("张师傅", SessionManager.DEFAULT_LATITUDE, "修水管");
		// 李师傅 sits 0.1 degree of latitude north. At about 111 km per degree the list shows 11.1
		// km, while 张师傅 at the same point shows as within 1 km.
		String far = provider("李师傅", SessionManager.DEFAULT_LATITUDE + 0.1, "修水管");
		// Only the near provider is authorized, so only his row carries the badge.
		server.authorize(near);
		PostRequest page = start(BailinRun.registerUser("小林"));
		ConfirmPost confirm = fill(page, R.id.other_btn, "修水管", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		ChooseProvider choose;
		// the server answers once the screen is up; the list changes on the main thread only
		synchronized (server) {
			// The screen opens and the main looper runs inside the server's monitor, so the
			// provider list is requested before the server can answer.
			choose = BailinRun.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = (ListView) choose.findViewById(R.id.provider_list);
		BailinRun.waitForMessage();
		// At the first server message the list is still empty, so rows are added only later on the
		// main thread.
		assertEquals(0, list.getAdapter().getCount());
		BailinRun.waitFor(() -> list.getAdapter().getCount() == 2);
		View nearRow = list.getAdapter().getView(0, null, list);
		View farRow = list.getAdapter().getView(1, null, list);
		assertEquals("张师傅 距离：1公里以内", text(nearRow, R.id.provider_name) + " " + text(nearRow, R.id.provider_distance));
		assertEquals("李师傅 距离：11.1公里", text(farRow, R.id.provider_name) + " " + text(farRow, R.id.provider_distance));
		assertEquals(View.VISIBLE, nearRow.findViewById(R.id.authorized_img).getVisibility());
		assertEquals(View.GONE, farRow.findViewById(R.id.authorized_img).getVisibility());

		// Rows start ticked, so clicking the far row unticks it. Only the near provider stays
		// chosen, as the targets checked at the end show.
		list.performItemClick(farRow, 1, 1);
		// the near row's view, reused for the far one, shows it unticked and without the badge
		list.getAdapter().getView(1, nearRow, list);
		// If the reused view kept the near row's tick or badge, these checks would fail.
		assertFalse(((CheckBox) nearRow.findViewById(R.id.provider_ckbx)).isChecked());
		assertEquals(View.GONE, nearRow.findViewById(R.id.authorized_img).getVisibility());
		choose.findViewById(R.id.advanced_post_request).performClick();
		BailinRun.waitFor(choose::isFinishing);
		assertEquals("发布成功", BailinRun.toast());
		result(confirm, choose);
		assertTrue(confirm.isFinishing());
		result(page, confirm);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
		assertEquals(Set.of(near), newestRequest("targets"));
	}

	@Test
	public void aWifiOnlyDevicePostsToo() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The mobile network is removed and wifi made the active one, so the app sees only a wifi
		// connection.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		post(start(BailinRun.registerUser("小林")), "每天傍晚一小时");
		assertTrue(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
	}

	@Test
	public void askFriendsSendsTheConsultToTheChosenFriends() throws Exception {
		String wang = BailinRun.registerUser("wang");
		String li = BailinRun.registerUser("li");
		BailinRun.phoneBook("老王", wang, "老李", li);
		PostRequest page = start(BailinRun.registerUser("小林"));
		ConfirmPost confirm = fill(page, R.id.consult_btn, "附近哪家医院好？", "孩子发烧了");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		ChooseFriends choose = BailinRun.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		ListView list = (ListView) choose.findViewById(R.id.provider_list);
		BailinRun.waitFor(() -> list.getAdapter().getCount() == 2);
		View liRow = list.getAdapter().getView(1, null, list);
		assertEquals("老李", text(liRow, R.id.choosefriend_name));
		// As with providers, friends start ticked, and clicking 老李 takes him out of the targets.
		list.performItemClick(liRow, 1, 1);
		choose.findViewById(R.id.advanced_post_request).performClick();
		BailinRun.waitFor(choose::isFinishing);
		assertEquals("已发给好友", BailinRun.toast());
		result(confirm, choose);
		assertTrue(confirm.isFinishing());

		Set<String> targets = newestRequest("targets");
		assertTrue(targets.contains(wang));
		assertFalse(targets.contains(li));
		// the box "同时让附近的人看到" was left ticked
		assertTrue((Boolean) newestRequest("show"));
	}

	@Test
	public void shareOnWeiboSignsInThroughTheCallbackAndSharesTheRequest() throws Exception {
		PostRequest page = start(BailinRun.registerUser("小林"));
		post(page, "每天傍晚一小时");
		ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
		// The share button starts an ACTION_VIEW intent for Weibo's sign-in page.
		Intent authorize = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, authorize.getAction());
		// the browser comes back to PostRequest's sina://weibo filter
		BailinRun.open(new Intent(authorize).setClass(page, PostRequest.class));
		BailinRun.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("分享成功", BailinRun.toast());
		// The shared text is built from the tag 遛狗, the description and the pay of 0.
		assertEquals(List.of("遛狗，详情：每天傍晚一小时，报酬：0元。附近有谁能帮帮忙吗？"), Weibo.statuses);
	}

	@Test
	public void aShareWithATokenWeiboDidNotIssueShowsTheFailure() throws Exception {
		// A token and secret are saved before start, so the share uses them straight away instead
		// of signing in. Weibo rejects them and nothing is posted.
		RuntimeEnvironment.getApplication().getSharedPreferences("WeiBo", Context.MODE_PRIVATE).edit()
				.putString("token", "old").putString("secret", "pair").commit();
		PostRequest page = start(BailinRun.registerUser("小林"));
		post(page, "每天傍晚一小时");
		ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
		BailinRun.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("分享失败", BailinRun.toast());
		assertTrue(Weibo.statuses.isEmpty());
	}

	@Test
	public void theFormRefusesAnEmptyOrLongNameAndSendsAUserWithoutMobileToRegister() throws Exception {
		PostRequest page = start(null);
		EditText name = (EditText) page.findViewById(R.id.edit_request_name);
		View next = page.findViewById(R.id.post_request_next);
		ViewFlipper pages = (ViewFlipper) page.findViewById(R.id.flipper);
		// A name of spaces only is refused and the form stays on page one.
		name.setText("  ");
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		// The name has 17 characters, one over the limit of 16, so the form stays on page one with
		// the toast.
		name.setText("一二三四五六七八九十一二三四五六七");
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertEquals("需求名称不能超过16个字", BailinRun.toast());

		ConfirmPost confirm = fill(page, R.id.other_btn, "搬家", "");
		confirm.findViewById(R.id.conf_post_btn).performClick();
		// Without a saved mobile the confirm page sends the user to Register and stays open.
		assertEquals(Register.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void forbiddenWordsShowTheServersMessage() throws Exception {
		PostRequest page = start(BailinRun.registerUser("小林"));
		// The description is the first word on StubServer's forbidden list, so the server refuses
		// the post.
		ConfirmPost confirm = fill(page, R.id.other_btn, "代取快递", StubServer.FORBIDDEN_WORDS.get(0));
		confirm.findViewById(R.id.conf_post_btn).performClick();
		BailinRun.waitFor(confirm::isFinishing);
		result(page, confirm);
		assertEquals("需求中不能包含违禁词汇！", BailinRun.toast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
	}

	@Test
	public void aPostOrConsultTheServerCannotTakeIsNotReportedAsPosted() throws Exception {
		PostRequest page = start(BailinRun.registerUser("小林"));
		// Binding port 0 gets a free local port, and closing the socket at the end of the try
		// leaves nothing listening there, so every later call to the base URL is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			HttpProtocol.mStrBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/controllers/";
		}
		// The refused post is tried once as a plain request and once as a consult, and both must
		// end in the failure toast with no Weibo dialog.
		for (int tag : new int[] { R.id.other_btn, R.id.consult_btn }) {
			ConfirmPost confirm = fill(page, tag, tag == R.id.other_btn ? "开锁" : "附近哪里能修车？", "");
			confirm.findViewById(R.id.conf_post_btn).performClick();
			BailinRun.waitFor(confirm::isFinishing);
			result(page, confirm);
			assertEquals("操作失败！", BailinRun.toast());
			assertFalse(ShadowDialog.getLatestDialog() instanceof WeiboDialog);
			// Going back returns to page one, so the next round can fill the form again.
			page.findViewById(R.id.post_request_back).performClick();
		}
	}

	@Test
	public void nobodyToChooseShowsTheEmptyLists() throws Exception {
		PostRequest page = start(BailinRun.registerUser("小林"));
		ConfirmPost confirm = fill(page, R.id.other_btn, "修电脑", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		ChooseProvider providers = BailinRun.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		View noProvider = providers.findViewById(R.id.provider_liset_empty);
		BailinRun.waitFor(() -> noProvider.getVisibility() == View.VISIBLE);

		page.findViewById(R.id.post_request_back).performClick();
		confirm = fill(page, R.id.consult_btn, "孩子上哪所学校好？", "");
		confirm.findViewById(R.id.conf_advanced_post).performClick();
		ChooseFriends friends = BailinRun.open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		View noFriend = friends.findViewById(R.id.provider_liset_empty);
		BailinRun.waitFor(() -> noFriend.getVisibility() == View.VISIBLE);
		// The friends screen reuses the provider list's empty view id, with its own text.
		assertEquals("通讯录里还没有好友注册", text(friends, R.id.provider_liset_empty));
	}

	@Test
	public void aLocationFixReachesThePostPage() {
		PostRequest page = start(null);
		View address = page.findViewById(R.id.current_address);
		// The address line shows before any location arrives.
		assertEquals(View.VISIBLE, address.getVisibility());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(SessionManager.DEFAULT_LATITUDE);
		fix.setLongitude(SessionManager.DEFAULT_LONGITUDE);
		shadowOf(locations).simulateLocation(fix);
		// the geocoder finds no address here: the page hides the one it showed
		BailinRun.waitFor(() -> address.getVisibility() == View.GONE);
	}

	/** Starts the app with this mobile saved (none: null), logged in, and opens the post tab. */
	private static PostRequest start(String mobile) {
		SessionManager.mobile = mobile;
		BailinRun.start();
		// Without a mobile the app does not log in, so there is nothing to wait for.
		if (mobile != null) {
			BailinRun.waitFor(() -> SessionManager.isLogined);
		}
		return BailinRun.tab(PostRequest.class);
	}

	/**
	 * Page one: a first-level tag, then the tag of its cloud that names the request; page two: the
	 * description and 1 day; submit opens ConfirmPost.
	 */
	private ConfirmPost fill(PostRequest page, int firstLevelTag, String tag, String description) throws Exception {
		page.findViewById(firstLevelTag).performClick();
		ViewGroup cloud = (ViewGroup) page.findViewById(R.id.tags);
		for (int i = 0; i < cloud.getChildCount(); i++) {
			// Every TextView in the cloud whose text equals tag is clicked, and children that are
			// not TextViews are skipped.
			if (cloud.getChildAt(i) instanceof TextView && tag.equals(text(cloud.getChildAt(i)))) {
				cloud.getChildAt(i).performClick();
			}
		}
		((EditText) page.findViewById(R.id.edit_request_description)).setText(description);
		page.findViewById(R.id.btn_set_expired).performClick();
		// Item 5 of the time dialog is the one the confirm page reads as 1 day.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		page.findViewById(R.id.post_request_directly).performClick();
		// ConfirmPost is started for a result, and its intent is opened as the next activity.
		return BailinRun.open(shadowOf(page).getNextStartedActivityForResult().intent);
	}

	/** Posts "遛狗" directly, up to the Weibo dialog. */
	private void post(PostRequest page, String description) throws Exception {
		ConfirmPost confirm = fill(page, R.id.other_btn, "遛狗", description);
		confirm.findViewById(R.id.conf_post_btn).performClick();
		BailinRun.waitFor(confirm::isFinishing);
		result(page, confirm);
	}

	/** Hands the finished activity's result to the one that started it, as the framework does. */
	private static void result(Activity caller, Activity finished) {
		// Called only after the finished screen has finished, so its result code and intent are
		// final.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Another phone's user at this latitude who provides label; returns the mobile. */
	private static String provider(String nickname, double latitude, String label) {
		String mobile = BailinRun.registerUser(nickname);
		DefaultHttpClient client = new DefaultHttpClient();
		// Logging in at the given latitude places this provider there.
		HttpProtocol.httpLogin(client, null, mobile, null, null, latitude, SessionManager.DEFAULT_LONGITUDE);
		// A reason of 0 from httpPostSetting means the label was accepted.
		assertEquals(0, HttpProtocol.httpPostSetting(client, 0, label).reason);
		return mobile;
	}

	/** A field of the newest request the server holds. */
	@SuppressWarnings("unchecked")
	private <T> T newestRequest(String field) {
		// The server's private requests list is read by reflection. Its last element is the newest
		// request, and the field is read from it by name in the same way.
		List<Object> requests = ReflectionHelpers.getField(server, "requests");
		return (T) ReflectionHelpers.getField(requests.get(requests.size() - 1), field);
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
