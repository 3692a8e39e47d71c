/*
 * Tests the 我的好友 screen of the third tab against StubServer. It covers which contacts show as
 * friends, a friend's request list with paging and refresh, replying to a request in a chat,
 * sending a consult, and a friend's provides. Other users act through as(), which logs
 * HttpProtocol's static session in as them and restores the app's own session afterwards. It
 * synchronizes on the CmdService meanwhile, or on the test class when there is none. setUp resets
 * the app and registers WANG and ME; tests then post as friends, set the phone's contacts, and
 * open screens with myFriends, openFriend and AppStarter.open. The static friend list is cleared
 * before and after each test.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.ConsultFriend;
import com.pridato.android.bangongweixiu.client.ui.activity.FriendDetail;
import com.pridato.android.bangongweixiu.client.ui.activity.LookForOtherProvides;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.activity.SecondLevelChat;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;
import com.pridato.android.bangongweixiu.service.net.HttpProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * 我的好友: the registered users of the phone's contacts, a friend's requests and the reply to one,
 * a consult to a friend, a friend's provides. The friends act through HttpProtocol, as their own
 * phones would.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Mobiles of the app's user and two friends: setUp registers WANG and ME, and only tests
	 * needing a third user register ZHANG.
	 */
	private static final String ME = "13800138000", WANG = "13800138001", ZHANG = "13800138002";
	/**
	 * The default coordinates every post and login here uses.
	 */
	private static final double LAT = SessionManager.DEFAULT_LATITUDE, LNG = SessionManager.DEFAULT_LONGITUDE;

	@Before
	public void setUp() {
		AppStarter.reset();
		// Cleared here as well because the list is static and survives from earlier tests in the
		// same process; a leftover friend would break the counts myFriends waits for.
		ReflectionHelpers.<List<?>>getStaticField(MyFriendsAdapter.class, "friendprofile").clear();
		assertTrue(AppStarter.register(WANG) > 0);
		// register returns the new user's id, positive on success, and leaves the app's
		// HttpProtocol session as it was, so ME is not logged in yet.
		assertTrue(AppStarter.register(ME) > 0);
	}

	@After
	public void tearDown() {
		AppStarter.stop();
		// the friend list is static: no friends are left for the next test
		ReflectionHelpers.<List<?>>getStaticField(MyFriendsAdapter.class, "friendprofile").clear();
	}

	@Test
	public void registeredContactsShowUnderTheirContactNamesWithTheMarkOfTheirMessages() throws Exception {
		assertTrue(AppStarter.register(ZHANG) > 0);
		as(ZHANG, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "修电脑", "0", 72, "", LAT, LNG, null));
		as(ME, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "修水管", "0", 72, "厨房漏水", LAT, LNG, null));
		// 李四's number belongs to no registered user, so only two of the three contacts become
		// friends, which is why myFriends(2) is used.
		AppStarter.contacts("李四", "13900000000", "张三", ZHANG, "王师傅", WANG);
		Activity my = myFriends(2);
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// Each row is its visible texts: WANG has posted nothing, so only his contact name shows;
		// ZHANG's row adds his request. ME's own request 修水管 appears in no friend row.
		assertEquals(Arrays.asList(Arrays.asList("王师傅"), Arrays.asList("张三", "我需要修电脑")), rows(friends));

		// Read after login, since userProfile is null until then.
		final int myId = SessionManager.userProfile.id;
		as(WANG, () -> {
			DefaultHttpClient client = new DefaultHttpClient();
			// httpGetFriendRequests fills the cache that getFriendLastedRequest reads, so it must
			// come first; get(0) is ME's only request, 修水管.
			HttpProtocol.httpGetFriendRequests(client, "" + myId, 0, LAT, LNG);
			HttpProtocol.httpReply(client, HttpProtocol.getFriendLastedRequest("" + myId).get(0).id, "我会修");
		});
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		// The reply reaches the app only through a sync; then the friend-message hint shows and
		// WANG's row gains 新.
		assertTrue(AppStarter.waitFor(() -> my.findViewById(R.id.mybailin_friend_msg_hint).getVisibility() == View.VISIBLE));
		assertEquals(Arrays.asList(Arrays.asList("王师傅", "新"), Arrays.asList("张三", "我需要修电脑")), rows(friends));

		// Row 0 is WANG; the page title uses his contact name rather than his mobile.
		FriendDetail detail = openFriend(my, 0);
		assertEquals("王师傅的资料", ((TextView) detail.findViewById(R.id.friend_detail_title)).getText().toString());
	}

	@Test
	public void aFriendsRequestsComeNewestFirstWithNewerOnPullDownAndOlderFromTheFooter() throws Exception {
		as(WANG, () -> {
			// Eleven requests, one more than the first load shows: ten, newest first, 需求11 down to
			// 需求2.
			for (int i = 1; i <= 11; i++) {
				HttpProtocol.httpPostRequest(new DefaultHttpClient(), "需求" + i, "0", 72, "", LAT, LNG, null);
			}
		});
		AppStarter.contacts("王师傅", WANG);
		ListView list = requestsOf(openFriend(myFriends(1), 0));
		assertEquals(Arrays.asList("需求11", "需求10", "需求9", "需求8", "需求7", "需求6", "需求5", "需求4", "需求3", "需求2"),
				names(list));

		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The last adapter position is the footer; clicking it loads the older request, bringing
		// the count to 11 with 需求1 last.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		assertTrue(AppStarter.waitFor(() -> names(list).size() == 11));
		assertEquals("需求1", names(list).get(10));

		// Posted after the first load, so only a pull-down can bring it in.
		as(WANG, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "需求12", "0", 72, "", LAT, LNG, null));
		long t = SystemClock.uptimeMillis();
		// A drag down from y 10 to y 600 over 200 ms is a pull-down, which fetches newer requests
		// and puts 需求12 first.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(AppStarter.waitFor(() -> names(list).size() == 12));
		assertEquals(Arrays.asList("需求12", "需求11"), names(list).subList(0, 2));
	}

	@Test
	public void aFriendsRequestOpensTheChatWhereTheFirstMessageRepliesToIt() throws Exception {
		as(WANG, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "借梯子", "0", 72, "两米高", LAT, LNG, null));
		AppStarter.contacts("王师傅", WANG);
		FriendDetail detail = openFriend(myFriends(1), 0);
		ListView list = requestsOf(detail);
		// Position 1, because position 0 is the list's header; the one request 借梯子 sits there.
		final int request = ((Request) list.getItemAtPosition(1)).id;

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		// The chat is built from the intent the page started, passed through AppStarter.open as a
		// device would hand it on.
		SecondLevelChat chat = AppStarter.open(shadowOf(detail).getNextStartedActivity());
		assertEquals("借梯子", ((TextView) chat.findViewById(R.id.reply_info_request_name)).getText().toString());
		((EditText) chat.findViewById(R.id.message_content)).setText("我有一把");
		chat.findViewById(R.id.message_send).performClick();
		// CURRENT_REPLY_ID is static and turns positive once the server has created the reply.
		assertTrue(AppStarter.waitFor(() -> SecondLevelChat.CURRENT_REPLY_ID > 0));

		// the reply stands on the server: the next sync lists it among mine
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		// After the sync, isReplyExisted gives the reply id stored for that request, which must
		// equal the chat's.
		assertTrue(AppStarter.waitFor(() -> MyReplyAdapter.isReplyExisted(request) == SecondLevelChat.CURRENT_REPLY_ID));
	}

	@Test
	public void aFriendsPageLoadsTheNewestRequestsOnRefreshAndOnEveryVisit() throws Exception {
		AppStarter.contacts("王师傅", WANG);
		Activity my = myFriends(1);
		FriendDetail first = openFriend(my, 0);
		ListView list = requestsOf(first);
		// The friend has posted nothing yet, so the first load ends on the empty layout.
		assertEquals(View.VISIBLE, first.findViewById(R.id.request_empty_layout).getVisibility());

		as(WANG, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "借梯子", "0", 72, "", LAT, LNG, null));
		// the server answers once the refresh has begun; the list changes on the main thread only
		synchronized (StubServer.shared()) {
			// Holding StubServer's monitor lets the click and the idle start the refresh while the
			// server cannot answer yet.
			first.findViewById(R.id.friend_requests_refresh_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the monitor is released, this waits until the answer is queued on the main looper,
		// without running it.
		assertTrue(AppStarter.waitForMessage());
		// The answer sits unrun in the queue, so the wrapped adapter, header and footer aside,
		// still holds no request.
		assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertTrue(AppStarter.waitFor(() -> list.getVisibility() == View.VISIBLE));
		assertEquals(Arrays.asList("借梯子"), names(list));
		// Opening the friend again shows 借梯子 from that page's own first load, so each visit
		// fetches anew.
		assertEquals(Arrays.asList("借梯子"), names(requestsOf(openFriend(my, 0))));
	}

	@Test
	public void aFriendsPageOpenedWithoutTheFriendShowsThePlaceholders() throws Exception {
		// With no contacts set, the app is started and logged in with zero friends.
		myFriends(0);
		// Opened with no friend extras, the page shows the placeholder title and ends on the empty
		// layout.
		FriendDetail detail = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), FriendDetail.class));
		assertEquals("TA的资料", ((TextView) detail.findViewById(R.id.friend_detail_title)).getText().toString());
		assertTrue(AppStarter.waitFor(() -> detail.findViewById(R.id.request_empty_layout).getVisibility() == View.VISIBLE));
	}

	@Test
	public void aFriendWithoutAHeadImageDoesNotShowTheLastFriendsInItsRow() throws Exception {
		assertTrue(AppStarter.register(ZHANG) > 0);
		// A blue PNG is written and uploaded as WANG's head image; ZHANG gets none.
		File head = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
		AppStarter.writePicture(head, Color.BLUE);
		as(WANG, () -> HttpProtocol.httpUploadHeadPhoto(head.getPath()));
		AppStarter.contacts("王师傅", WANG, "张三", ZHANG);
		ListView friends = (ListView) myFriends(2).findViewById(R.id.my_friends_lv);
		// Row 0 is WANG; the wait ends once his uploaded picture has loaded into the row.
		View row = friends.getAdapter().getView(0, null, friends);
		ImageView image = (ImageView) row.findViewById(R.id.listFriendRowHeadImg);
		assertTrue(AppStarter.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE));
		Drawable wangs = image.getDrawable();
		// The same row view is reused for ZHANG, who has no head image; its drawable must no
		// longer be WANG's.
		friends.getAdapter().getView(1, row, friends);
		assertNotSame(wangs, image.getDrawable());
	}

	@Test
	public void aConsultGoesToThatFriendAlone() throws Exception {
		assertTrue(AppStarter.register(ZHANG) > 0);
		AppStarter.contacts("王师傅", WANG);
		ConsultFriend consult = consult(openFriend(myFriends(1), 0), "周末帮忙搬家");
		// The consult screen finishes once the send has been answered.
		assertTrue(AppStarter.waitFor(consult::isFinishing));

		// Only WANG sees the consult among ME's requests; ZHANG, although registered, sees none.
		assertEquals(Arrays.asList("周末帮忙搬家"), requestsSeen(SessionManager.userProfile.id, WANG));
		assertEquals(Collections.emptyList(), requestsSeen(SessionManager.userProfile.id, ZHANG));
	}

	@Test
	public void aRefusedConsultClosesWithTheReason() throws Exception {
		AppStarter.contacts("王师傅", WANG);
		// The server refuses this name; the screen still finishes, and the toast shows the reason.
		ConsultFriend consult = consult(openFriend(myFriends(1), 0), "周末赌博");
		assertTrue(AppStarter.waitFor(consult::isFinishing));

		assertEquals(Arrays.asList("需求中不能包含违禁词汇！"), AppStarter.texts(ShadowToast.getLatestToast().getView()));
		// Nothing was posted, so WANG sees no request from ME.
		assertEquals(Collections.emptyList(), requestsSeen(SessionManager.userProfile.id, WANG));
	}

	@Test
	public void aFriendsProvidesOneByOneOrTheEmptyMessage() throws Exception {
		assertTrue(AppStarter.register(ZHANG) > 0);
		as(WANG, () -> {
			// WANG gets two provides and ZHANG none, so the second friend's page shows the empty
			// message.
			HttpProtocol.httpAddAProvide("修水管", "随叫随到", null);
			HttpProtocol.httpAddAProvide("通下水道", "", null);
		});
		AppStarter.contacts("王师傅", WANG, "张三", ZHANG);
		Activity my = myFriends(2);

		LookForOtherProvides provides = provides(openFriend(my, 0));
		View shown = provides.findViewById(R.id.his_provides_rl);
		assertTrue(AppStarter.waitFor(() -> shown.getVisibility() == View.VISIBLE));
		// The parent holds both the next and previous buttons, so texts() lists whichever of them
		// is visible.
		View buttons = (View) provides.findViewById(R.id.next_provide).getParent();
		assertEquals(Arrays.asList("修水管", "随叫随到"), AppStarter.texts(shown));
		// On the first provide only 下一项 is visible; after next, on the last one, only 上一项.
		assertEquals(Arrays.asList("下一项"), AppStarter.texts(buttons));
		provides.findViewById(R.id.next_provide).performClick();
		assertEquals(Arrays.asList("通下水道"), AppStarter.texts(shown));
		assertEquals(Arrays.asList("上一项"), AppStarter.texts(buttons));

		// Position 1 is ZHANG, who has no provides.
		LookForOtherProvides none = provides(openFriend(my, 1));
		assertTrue(AppStarter.waitFor(() -> none.findViewById(R.id.no_provides_rl).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, none.findViewById(R.id.his_provides_rl).getVisibility());
	}

	/** Starts the app as ME and shows 我的好友 once count friends are in it. */
	private Activity myFriends(final int count) {
		// Logging in must finish before the tab is opened, because the friend list is loaded for
		// the logged-in user.
		MainTab main = AppStarter.start(ME);
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		Activity my = AppStarter.openTab(main, 2);
		my.findViewById(R.id.my_friends_tv).performClick();
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// Waits for exactly count entries, so a stale or late friend fails the test here.
		assertTrue(AppStarter.waitFor(() -> friends.getCount() == count));
		return my;
	}

	/** Taps a friend in 我的好友: the friend's page opens. */
	private static FriendDetail openFriend(Activity my, int position) {
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// The item id passed is the position itself, since the click is synthesised without the
		// adapter's ids.
		friends.performItemClick(friends.getAdapter().getView(position, null, friends), position, position);
		// The started intent is built into a real activity, as the device would start it.
		return AppStarter.open(shadowOf(my).getNextStartedActivity());
	}

	/** The friend's request list, once its first load has shown. */
	private static ListView requestsOf(FriendDetail detail) {
		ListView list = (ListView) detail.findViewById(R.id.his_requests_lv);
		// The first load ends either with the list shown or with the empty layout, whichever the
		// friend's requests give.
		assertTrue(AppStarter.waitFor(() -> list.getVisibility() == View.VISIBLE
				|| detail.findViewById(R.id.request_empty_layout).getVisibility() == View.VISIBLE));
		return list;
	}

	/** Sends a consult with this name from the friend's page. */
	private static ConsultFriend consult(FriendDetail detail, String name) {
		detail.findViewById(R.id.send_consult_btn).performClick();
		ConsultFriend consult = AppStarter.open(shadowOf(detail).getNextStartedActivity());
		// Every consult here goes to WANG, so the title names his contact name.
		assertEquals("咨询王师傅", ((TextView) consult.findViewById(R.id.consult_friend_title)).getText().toString());
		((EditText) consult.findViewById(R.id.edit_friend_consult_name)).setText(name);
		consult.findViewById(R.id.send_consult_btn).performClick();
		return consult;
	}

	private static LookForOtherProvides provides(FriendDetail detail) {
		detail.findViewById(R.id.btn_view_provide).performClick();
		return AppStarter.open(shadowOf(detail).getNextStartedActivity());
	}

	/** The names of the requests of user id that the phone of mobile gets. */
	private static List<String> requestsSeen(final int id, String mobile) {
		final List<String> names = new ArrayList<String>();
		as(mobile, () -> {
			HttpProtocol.httpGetFriendRequests(new DefaultHttpClient(), "" + id, 0, LAT, LNG);
			for (Request request : HttpProtocol.getFriendLastedRequest("" + id)) {
				names.add(request.name);
			}
		});
		return names;
	}

	/**
	 * Does what the phone of mobile would: HttpProtocol's session is lent to that user meanwhile,
	 * with no sync of the app in between.
	 */
	private static void as(String mobile, Runnable actions) {
		Object service = SessionManager.getInstance().getCmdService();
		// Synchronizes on the CmdService when there is one, and on the test class before the app
		// has one.
		synchronized (service != null ? service : FriendsTest.class) {
			String sessionId = HttpProtocol.mSessionId;
			int userId = HttpProtocol.mUserId;
			// Logging in as mobile overwrites HttpProtocol's static session id and user id, which
			// the saved copies above restore.
			HttpProtocol.httpLogin(new DefaultHttpClient(), null, mobile, null, null, LAT, LNG);
			try {
				actions.run();
			} finally {
				HttpProtocol.mSessionId = sessionId;
				HttpProtocol.mUserId = userId;
			}
		}
	}

	/**
	 * The rows the list shows (header and footer aside), each as its visible texts; one row view
	 * serves them all in turn, as when the list recycles its rows.
	 */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		View row = null;
		for (int i = 0; i < list.getCount(); i++) {
			// Header and footer positions give null items and are skipped, so only requests or
			// friends become rows.
			if (list.getItemAtPosition(i) != null) {
				// The previous row view is passed back in, as a recycling list does, so stale
				// content from an earlier item would show in the result.
				row = list.getAdapter().getView(i, row, list);
				rows.add(AppStarter.texts(row));
			}
		}
		return rows;
	}

	/** The requests' names, as the list shows them. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (List<String> row : rows(list)) {
			// A row's first visible text is the request's name.
			names.add(row.get(0));
		}
		return names;
	}
}
