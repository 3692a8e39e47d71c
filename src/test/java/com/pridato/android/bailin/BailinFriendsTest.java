/*
 * Robolectric tests of the friends screens, driven through the real activities of a started app.
 * The other users act by calling HttpProtocol directly under their own login. setUp registers 老王
 * and 小林, and each test writes a phone book through BailinRun, then starts the app as 小林 through
 * myFriends. The tests open a friend's page with openFriend and read lists back with rows and
 * names. MyFriendsAdapter keeps its friend list in a static field that outlives the activities, so
 * it is cleared both before and after every test.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.ConsultFriend;
import com.pridato.android.bailin.client.ui.activity.FriendDetail;
import com.pridato.android.bailin.client.ui.activity.LookForOtherProvides;
import com.pridato.android.bailin.client.ui.activity.MyBailin;
import com.pridato.android.bailin.client.ui.activity.SecondLevelChat;
import com.pridato.android.bailin.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.parcelableBeans.Request;
import com.pridato.android.bailin.service.CmdService;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
 * My friends: the phone book's registered users, a friend's requests and the reply to one,
 * consulting a friend, a friend's provides. The other users act through HttpProtocol, as their
 * own phones would.
 */
@RunWith(RobolectricTestRunner.class)
public class BailinFriendsTest {
	/**
	 * Every user posts and reads at the session's default position, so all requests in these tests
	 * share one place.
	 */
	private static final double LAT = SessionManager.DEFAULT_LATITUDE, LNG = SessionManager.DEFAULT_LONGITUDE;

	/**
	 * Both hold the mobile returned by registerUser, which as(), phoneBook and
	 * SessionManager.mobile all take to identify a user.
	 */
	private String me, wang;

	@Before
	public void setUp() {
		BailinRun.reset();
		// Cleared after the reset and before any user registers, so no friend from an earlier run
		// can show.
		ReflectionHelpers.<List<?>>getStaticField(MyFriendsAdapter.class, "friendprofile").clear();
		wang = BailinRun.registerUser("老王");
		me = BailinRun.registerUser("小林");
	}

	@After
	public void tearDown() {
		BailinRun.stop();
		// the friend list is static: no friends are left for the next test
		ReflectionHelpers.<List<?>>getStaticField(MyFriendsAdapter.class, "friendprofile").clear();
	}

	@Test
	public void registeredContactsShowUnderTheirPhoneBookNamesWithTheMarkOfTheirMessages() throws Exception {
		// 小张 registers inside the test, so only this test's phone book decides whether he appears
		// as a friend.
		String zhang = BailinRun.registerUser("小张");
		as(zhang, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "修电脑", "0", 72, "", LAT, LNG, null));
		as(me, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "修水管", "0", 72, "厨房漏水", LAT, LNG, null));
		// 李四's number belongs to no registered user, which is why only two rows show below.
		BailinRun.phoneBook("李四", "13900000000", "张三", zhang, "王师傅", wang);
		MyBailin my = myFriends(2);
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// 王师傅 has posted nothing and shows his name alone, while 张三's row adds his latest request
		// with the 我需要 prefix. 小林's own 修水管 shows in neither row.
		assertEquals(List.of(List.of("王师傅"), List.of("张三", "我需要修电脑")), rows(friends));

		int myId = SessionManager.userProfile.id;
		as(wang, () -> {
			// 老王 first fetches 小林's requests, and then reads the id to reply to from
			// getFriendLastedRequest. That fetch has to come first, because the list is what the
			// fetch leaves behind.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpProtocol.httpGetFriendRequests(client, "" + myId, 0, LAT, LNG);
			HttpProtocol.httpReply(client, HttpProtocol.getFriendLastedRequest("" + myId).get(0).id, "我会修");
		});
		// The app's own sync brings the reply in. The hint and the 新 mark on 王师傅's row are
		// expected only after the sync is processed on screen.
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		BailinRun.waitFor(() -> my.findViewById(R.id.mybailin_friend_msg_hint).getVisibility() == View.VISIBLE);
		assertEquals(List.of(List.of("王师傅", "新"), List.of("张三", "我需要修电脑")), rows(friends));

		// opening the friend reads the mark
		FriendDetail detail = openFriend(my, 0);
		assertEquals("王师傅的资料", ((TextView) detail.findViewById(R.id.friend_detail_title)).getText().toString());
		// Opening the friend clears the hint in My friends as well as the mark on his row.
		assertEquals(View.GONE, my.findViewById(R.id.mybailin_friend_msg_hint).getVisibility());
		assertEquals(List.of("王师傅"), rows(friends).get(0));
	}

	@Test
	public void aFriendWithoutAHeadImageShowsNoneOfTheFriendBeforeInTheSameRowView() throws Exception {
		// Writes a 48 by 48 solid red PNG to a temporary file, so the downloaded image can later
		// be told apart by one pixel.
		File head = File.createTempFile("head", ".png");
		Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(head)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		as(wang, () -> HttpProtocol.httpUploadHeadPhoto(head.getPath()));
		String zhang = BailinRun.registerUser("小张");
		BailinRun.phoneBook("王师傅", wang, "张三", zhang);
		ListView friends = (ListView) myFriends(2).findViewById(R.id.my_friends_lv);
		// Row 0 is 王师傅, built without a recycled view. His image arrives asynchronously, so the
		// test waits until the top-left pixel turns red.
		View row = friends.getAdapter().getView(0, null, friends);
		ImageView image = (ImageView) row.findViewById(R.id.listFriendRowHeadImg);
		BailinRun.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
		// Rebinds the same row view to 张三, who has no head image. The red picture must be replaced
		// rather than kept over from the previous friend.
		friends.getAdapter().getView(1, row, friends);
		assertEquals(List.of("张三"), BailinRun.texts(row));
		assertNotEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void aFriendsRequestsComeNewestFirstWithNewerOnPullDownAndOlderFromTheFooter() throws Exception {
		as(wang, () -> {
			for (int i = 1; i <= 11; i++) {
				HttpProtocol.httpPostRequest(new DefaultHttpClient(), "需求" + i, "0", 72, "", LAT, LNG, null);
			}
		});
		BailinRun.phoneBook("王师傅", wang);
		ListView list = requestsOf(openFriend(myFriends(1), 0));
		// 11 requests were posted but 10 show, newest first, so the first page holds ten and 需求1
		// is left for the footer.
		assertEquals(List.of("需求11", "需求10", "需求9", "需求8", "需求7", "需求6", "需求5", "需求4", "需求3", "需求2"),
				names(list));

		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer sits at the adapter's last position, and clicking its view loads the older
		// page, which appends 需求1 as the 11th name.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		BailinRun.waitFor(() -> names(list).size() == 11);
		assertEquals("需求1", names(list).get(10));

		as(wang, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "需求12", "0", 72, "", LAT, LNG, null));
		long t = SystemClock.uptimeMillis();
		// A drag from y=10 down to y=600, sent as down, move and up with one shared downTime over
		// 200 ms, starts the pull-down refresh that puts 需求12 in front.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		BailinRun.waitFor(() -> names(list).size() == 12);
		assertEquals(List.of("需求12", "需求11"), names(list).subList(0, 2));
	}

	@Test
	public void aFriendsRequestOpensTheChatWhereTheFirstMessageRepliesToIt() throws Exception {
		as(wang, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "借梯子", "0", 72, "两米高", LAT, LNG, null));
		BailinRun.phoneBook("王师傅", wang);
		FriendDetail detail = openFriend(myFriends(1), 0);
		ListView list = requestsOf(detail);
		// The one request sits at position 1, after a header row.
		int request = ((Request) list.getItemAtPosition(1)).id;

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		SecondLevelChat chat = BailinRun.open(shadowOf(detail).getNextStartedActivity());
		assertEquals("借梯子", ((TextView) chat.findViewById(R.id.reply_info_request_name)).getText().toString());
		((EditText) chat.findViewById(R.id.message_content)).setText("我有一把");
		chat.findViewById(R.id.message_send).performClick();
		// CURRENT_REPLY_ID turns positive only once the first message has created the reply on the
		// server.
		BailinRun.waitFor(() -> SecondLevelChat.CURRENT_REPLY_ID > 0);

		// the reply stands on the server: my next sync lists it as mine
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		// isReplyExisted looks up the reply id the app knows for this request, and equality shows
		// that the synced reply is the one the chat created.
		BailinRun.waitFor(() -> MyReplyAdapter.isReplyExisted(request) == SecondLevelChat.CURRENT_REPLY_ID);
	}

	@Test
	public void aFriendsPageLoadsTheNewestRequestsOnRefreshAndOnEveryVisit() throws Exception {
		BailinRun.phoneBook("王师傅", wang);
		MyBailin my = myFriends(1);
		FriendDetail first = openFriend(my, 0);
		ListView list = requestsOf(first);
		// 老王 has no requests yet, so the first load ends on the empty layout.
		assertEquals(View.VISIBLE, first.findViewById(R.id.request_empty_layout).getVisibility());

		as(wang, () -> HttpProtocol.httpPostRequest(new DefaultHttpClient(), "借梯子", "0", 72, "", LAT, LNG, null));
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		// the server answers once the refresh has begun; the list changes on the main thread only
		synchronized (StubServer.shared()) {
			// The click and a full run of the main looper happen inside the server's monitor, so
			// the refresh is already pending before the server can answer.
			first.findViewById(R.id.friend_requests_refresh_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		BailinRun.waitForMessage();
		// At the first server message the wrapped adapter is still empty, so the new rows have not
		// been added off the main thread.
		assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		BailinRun.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(List.of("借梯子"), names(list));
		// A fresh visit to the friend's page fetches again and shows the new request without a
		// refresh.
		assertEquals(List.of("借梯子"), names(requestsOf(openFriend(my, 0))));
	}

	@Test
	public void aFriendsPageOpenedWithoutTheFriendShowsThePlaceholders() throws Exception {
		myFriends(0);
		// An intent without any friend in it makes the page fall back to the TA placeholder title
		// and the empty layout.
		FriendDetail detail = BailinRun.open(new Intent(RuntimeEnvironment.getApplication(), FriendDetail.class));
		assertEquals("TA的资料", ((TextView) detail.findViewById(R.id.friend_detail_title)).getText().toString());
		requestsOf(detail);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.request_empty_layout).getVisibility());
	}

	@Test
	public void aConsultGoesToThatFriendAlone() throws Exception {
		String zhang = BailinRun.registerUser("小张");
		BailinRun.phoneBook("王师傅", wang);
		ConsultFriend consult = consult(openFriend(myFriends(1), 0), "周末帮忙搬家");
		BailinRun.waitFor(consult::isFinishing);

		// requestsSeen asks as each user in turn. Only 老王, the friend consulted, finds the consult
		// among 小林's requests, and 张三 finds nothing.
		assertEquals(List.of("周末帮忙搬家"), requestsSeen(SessionManager.userProfile.id, wang));
		assertEquals(List.of(), requestsSeen(SessionManager.userProfile.id, zhang));
	}

	@Test
	public void aRefusedConsultClosesWithTheReason() throws Exception {
		BailinRun.phoneBook("王师傅", wang);
		ConsultFriend consult = consult(openFriend(myFriends(1), 0), "周末赌博");
		BailinRun.waitFor(consult::isFinishing);

		// The server refuses the forbidden wording, the consult screen still closes, and the
		// reason arrives as a toast. Nothing reaches 老王.
		assertEquals(List.of("需求中不能包含违禁词汇！"),
				BailinRun.texts(ShadowToast.getLatestToast().getView()));
		assertEquals(List.of(), requestsSeen(SessionManager.userProfile.id, wang));
	}

	@Test
	public void aFriendsProvidesOneByOneOrTheEmptyMessage() throws Exception {
		String zhang = BailinRun.registerUser("小张");
		as(wang, () -> {
			HttpProtocol.httpAddAProvide("修水管", "随叫随到", null);
			HttpProtocol.httpAddAProvide("通下水道", "", null);
		});
		BailinRun.phoneBook("王师傅", wang, "张三", zhang);
		MyBailin my = myFriends(2);

		LookForOtherProvides provides = provides(openFriend(my, 0));
		View shown = provides.findViewById(R.id.his_provides_rl);
		BailinRun.waitFor(() -> shown.getVisibility() == View.VISIBLE);
		// The first provide shows its name and description. The button's container reads 下一项
		// because a second provide follows.
		assertEquals(List.of("修水管", "随叫随到"), BailinRun.texts(shown));
		assertEquals(List.of("下一项"), BailinRun.texts((View) provides.findViewById(R.id.next_provide).getParent()));
		provides.findViewById(R.id.next_provide).performClick();
		// 通下水道 was added with an empty description, so only its name remains among the visible
		// texts.
		assertEquals(List.of("通下水道"), BailinRun.texts(shown));
		assertEquals(List.of("上一项"), BailinRun.texts((View) provides.findViewById(R.id.next_provide).getParent()));

		// 张三 at position 1 has no provides, so his page shows the empty layout and keeps the
		// provide layout hidden.
		LookForOtherProvides none = provides(openFriend(my, 1));
		BailinRun.waitFor(() -> none.findViewById(R.id.no_provides_rl).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.his_provides_rl).getVisibility());
	}

	/** Starts the app as me and opens My friends, once count friends show. */
	private MyBailin myFriends(int count) {
		// The mobile is set before start, so the app logs in as 小林 on launch.
		SessionManager.mobile = me;
		BailinRun.start();
		BailinRun.waitFor(() -> SessionManager.isLogined);
		MyBailin my = BailinRun.tab(MyBailin.class);
		my.findViewById(R.id.my_friends_tv).performClick();
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// The friend list fills asynchronously after login, so the test waits for the expected
		// count; a count of 0 returns as soon as the list is up.
		BailinRun.waitFor(() -> friends.getCount() == count);
		return my;
	}

	/** Taps a friend in My friends; the friend's page opens. */
	private static FriendDetail openFriend(MyBailin my, int position) throws Exception {
		ListView friends = (ListView) my.findViewById(R.id.my_friends_lv);
		// performItemClick needs a row view, so a freshly built one is passed, with the position
		// used as the id too.
		friends.performItemClick(friends.getAdapter().getView(position, null, friends), position, position);
		return BailinRun.open(shadowOf(my).getNextStartedActivity());
	}

	/** The friend's request list, once its first load has shown. */
	private static ListView requestsOf(FriendDetail detail) {
		ListView list = (ListView) detail.findViewById(R.id.his_requests_lv);
		// The first load ends either with the list or with the empty layout visible. A friend
		// without requests never shows the list.
		BailinRun.waitFor(() -> list.getVisibility() == View.VISIBLE
				|| detail.findViewById(R.id.request_empty_layout).getVisibility() == View.VISIBLE);
		return list;
	}

	/** Sends a consult with this name from the friend's page. */
	private static ConsultFriend consult(FriendDetail detail, String name) throws Exception {
		detail.findViewById(R.id.send_consult_btn).performClick();
		ConsultFriend consult = BailinRun.open(shadowOf(detail).getNextStartedActivity());
		// The title is checked against 王师傅, so this helper fits only a page opened on that friend.
		assertEquals("咨询王师傅", ((TextView) consult.findViewById(R.id.consult_friend_title)).getText().toString());
		((EditText) consult.findViewById(R.id.edit_friend_consult_name)).setText(name);
		consult.findViewById(R.id.send_consult_btn).performClick();
		return consult;
	}

	private static LookForOtherProvides provides(FriendDetail detail) throws Exception {
		detail.findViewById(R.id.btn_view_provide).performClick();
		return BailinRun.open(shadowOf(detail).getNextStartedActivity());
	}

	/** The names of the requests of user id that the phone of mobile gets. */
	private static List<String> requestsSeen(int id, String mobile) {
		List<String> names = new ArrayList<>();
		as(mobile, () -> {
			HttpProtocol.httpGetFriendRequests(new DefaultHttpClient(), "" + id, 0, LAT, LNG);
			for (Request request : HttpProtocol.getFriendLastedRequest("" + id)) {
				names.add(request.name);
			}
		});
		return names;
	}

	/**
	 * Does what another phone would, as that user: HttpProtocol's session is lent to it meanwhile,
	 * with no sync of the app in between.
	 */
	private static void as(String mobile, Runnable actions) {
		Object service = SessionManager.getInstance().getCmdService();
		// Synchronizes on the command service, or on the test class before any service exists, so
		// the borrowed session does not interleave with other code holding the same lock.
		synchronized (service != null ? service : BailinFriendsTest.class) {
			// The app's own session id and user id are saved before httpLogin overwrites them with
			// the other user's.
			String sessionId = HttpProtocol.mSessionId;
			int userId = HttpProtocol.mUserId;
			HttpProtocol.httpLogin(new DefaultHttpClient(), null, mobile, null, null, LAT, LNG);
			try {
				actions.run();
			} finally {
				// Restored in finally, so a failing action still gives the app back its own
				// session.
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
		List<List<String>> rows = new ArrayList<>();
		View row = null;
		for (int i = 0; i < list.getCount(); i++) {
			// Items that are null, such as the header and the footer, are skipped. The previous
			// row goes in as convertView, so a row that fails to reset a field shows the old
			// value, as on a real scrolling list.
			if (list.getItemAtPosition(i) != null) {
				row = list.getAdapter().getView(i, row, list);
				rows.add(BailinRun.texts(row));
			}
		}
		return rows;
	}

	/** The requests' names, as the list shows them. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (List<String> row : rows(list)) {
			// The first visible text of a request row is its name.
			names.add(row.get(0));
		}
		return names;
	}
}
