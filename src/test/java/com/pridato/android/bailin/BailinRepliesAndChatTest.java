package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.BrowseRequests;
import com.pridato.android.bailin.client.ui.activity.FirstLevelChat;
import com.pridato.android.bailin.client.ui.activity.MyBailin;
import com.pridato.android.bailin.client.ui.activity.SecondLevelChat;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bailin.client.ui.adapter.NearbyRequestsAdapter;
import com.pridato.android.bailin.parcelableBeans.ChatMessage;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Request;
import com.pridato.android.bailin.service.CmdService;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import sun.misc.Unsafe;

/**
 * Browsing and replying, the chat, my requests and my replies, with a second user (小王) on
 * another phone: HttpProtocol with 小王's session. The app's user is 小林. The sync loop is stopped
 * and each test runs the sync rounds itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BailinRepliesAndChatTest {
	private final DefaultHttpClient phone = new DefaultHttpClient();
	private String[] wang;
	private String[] lin;

	@After
	public void tearDown() throws Exception {
		BailinRun.stop();
		newProcess();
	}

	@Test
	public void browseListsNearbyRequestsWithOlderPagesAndSortsThem() throws Exception {
		twoUsers();
		// 小王 asked 12 times before the app started, k * 500 m away, open for 18 to 84 hours
		for (int i = 1; i <= 12; i++) {
			post(wang, "需求" + i, ((i * 5) % 12 + 1) * 6 + 12, (i * 7) % 12);
		}
		start();
		BrowseRequests browse = browseTab();
		ListView list = browse.getListView();
		BailinRun.waitFor(() -> rows(list).size() == 10);
		// the hours left are one less once the second of the post has passed
		assertTrue(rows(list).get(0), rows(list).get(0).matches("小王 0.0米 需求12 帮忙 1[78]小时"));
		assertTrue(rows(list).get(1), rows(list).get(1).matches("小王 [0-9.]+公里 需求11 帮忙 2天"));
		assertEquals(names(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), names(list));

		// the footer brings the next older page
		footer(list).performClick();
		BailinRun.waitFor(() -> rows(list).size() == 12);
		assertEquals(names(2, 1), names(list).subList(10, 12));

		// what was posted since comes on top when the tab is back on screen
		post(wang, "需求13", 3, 12);
		new Instrumentation().callActivityOnPause(browse);
		new Instrumentation().callActivityOnResume(browse);
		BailinRun.waitFor(() -> rows(list).size() == 13);
		assertEquals("需求13", names(list).get(0));

		browse.findViewById(R.id.sort_requests_iv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(names(12, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, 13), names(list));
		browse.findViewById(R.id.sort_requests_iv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(names(7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, 12, 13), names(list));
	}

	@Test
	public void aTapRepliesToTheRequestAndTheChatGoesBothWays() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		SecondLevelChat chat = chatOnFirstNearbyRequest();
		assertEquals("小王", text(chat.findViewById(R.id.second_chat_title)));
		assertEquals("修电脑", text(chat.findViewById(R.id.reply_info_request_name)));

		// the first message is the reply (reply.php), the next one a message (addMessage.php)
		ListView messages = chat.findViewById(R.id.reply_messages);
		send(chat, "我会修");
		BailinRun.waitFor(() -> rows(messages).size() == 1);
		send(chat, "什么时候方便？");
		assertEquals(2, rows(messages).size());
		BailinRun.waitFor(() -> texts(serverMessages(app())).equals(List.of("我会修", "什么时候方便？")));
		ChatMessage sent = serverMessages(app()).get(0);
		assertEquals(SessionManager.userProfile.id, sent.userid);

		// 小王's answer comes with the sync into the open chat, read at once, with no notification
		as(wang, () -> HttpProtocol.httpAddMessage(phone, sent.repid, "明天下午"));
		sync();
		assertEquals(3, rows(messages).size());
		assertTrue(rows(messages).get(2).startsWith("明天下午"));
		BailinRun.waitFor(() -> serverMessages(app()).get(2).readed == ChatMessage.READED);
		assertEquals(0, notifications().size());
	}

	@Test
	public void aMessageInAChatNotOnScreenIsNotifiedAndTheNotificationOpensIt() throws Exception {
		twoUsers();
		String[] zhang = login(BailinRun.registerUser("小张"));
		post(wang, "搬家", 24, 1);
		int wangsRequest = myRequests(wang).get(0);
		int thread = as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我来帮你")).repid;
		start();
		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "好的"));
		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "几点？"));
		sync();
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals(2, notification.number);
		assertEquals("小王: 几点？", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// opening it shows that chat, marks it read and clears the notification with its count
		SecondLevelChat chat = BailinRun.open(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("小王", text(chat.findViewById(R.id.second_chat_title)));
		assertEquals("搬家", text(chat.findViewById(R.id.reply_info_request_name)));
		// with my reply, sent before this start
		List<String> shown = rows(chat.findViewById(R.id.reply_messages));
		assertTrue(shown.toString(), shown.size() == 3 && shown.get(0).startsWith("我来帮你")
				&& shown.get(1).startsWith("好的") && shown.get(2).startsWith("几点？"));
		assertEquals(0, notifications().size());
		BailinRun.waitFor(() -> serverMessages(app()).stream().allMatch(m -> m.readed == ChatMessage.READED));

		post(app(), "遛狗", 2, 0);
		int mine = myRequests(app()).get(0);
		as(zhang, () -> HttpProtocol.httpReply(phone, mine, "我去"));
		sync();
		assertEquals(1, notifications().get(0).number);
	}

	@Test
	public void aNotificationOpensItsOwnChatOverAChatStillOpen() throws Exception {
		twoUsers();
		String[] zhang = login(BailinRun.registerUser("小张"));
		post(wang, "搬家", 24, 1);
		post(zhang, "遛狗", 24, 2);
		int wangsRequest = myRequests(wang).get(0), zhangsRequest = myRequests(zhang).get(0);
		int wangsThread = as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我来帮你")).repid;
		int zhangsThread = as(lin, () -> HttpProtocol.httpReply(phone, zhangsRequest, "我去")).repid;
		start();
		as(zhang, () -> HttpProtocol.httpAddMessage(phone, zhangsThread, "几点？"));
		sync();
		BailinRun.open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		as(wang, () -> HttpProtocol.httpAddMessage(phone, wangsThread, "好的"));
		sync();
		SecondLevelChat chat = BailinRun.open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		assertEquals("小王", text(chat.findViewById(R.id.second_chat_title)));
		assertEquals("搬家", text(chat.findViewById(R.id.reply_info_request_name)));
	}

	@Test
	public void aChatTurnedOnItsSideShowsTheSameRequest() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		SecondLevelChat turned = BailinRun.turn(chatOnFirstNearbyRequest());
		assertEquals("修电脑", text(turned.findViewById(R.id.reply_info_request_name)));
	}

	@Test
	public void aChatClosedWhileItsFirstMessageGoesOutTakesTheAnswer() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		SecondLevelChat chat = chatOnFirstNearbyRequest();
		// the server answers once the chat is closed (back on the dialog, back again and on)
		synchronized (StubServer.shared()) {
			send(chat, "我会修");
			BailinRun.stop();
		}
		BailinRun.waitFor(() -> SecondLevelChat.CURRENT_REPLY_ID > 0);
		assertEquals(List.of("我会修"), texts(serverMessages(app())));
	}

	@Test
	public void myRequestsMarkNewRepliesAndFinishing() throws Exception {
		twoUsers();
		String[] zhang = login(BailinRun.registerUser("小张"));
		start();
		MyBailin my = BailinRun.tab(MyBailin.class);
		post(app(), "修水管", 48, 0);
		sync();
		ListView requests = my.findViewById(R.id.my_requests_lv);
		assertEquals(1, rows(requests).size());
		assertTrue(rows(requests).get(0).startsWith("修水管"));
		View mark = my.findViewById(R.id.mybailin_request_msg_hint);
		assertEquals(View.GONE, mark.getVisibility());

		int request = myRequests(app()).get(0);
		as(wang, () -> HttpProtocol.httpReply(phone, request, "我会修水管"));
		sync();
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertTrue(rows(requests).get(0).endsWith(" 1"));

		requests.performItemClick(null, 0, 0);
		FirstLevelChat first = BailinRun.open(shadowOf(my).getNextStartedActivity());
		ListView replies = first.findViewById(R.id.other_replies_lv);
		assertEquals(1, rows(replies).size());
		assertTrue(rows(replies).get(0), rows(replies).get(0).matches("小王 .*我会修水管 1"));
		// a reply that comes while the request is open shows there too
		as(zhang, () -> HttpProtocol.httpReply(phone, request, "我也会"));
		sync();
		assertEquals(2, rows(replies).size());
		assertTrue(rows(replies).get(0).startsWith("小张"));

		// reading 小王's reply clears the mark and opens the chat with him
		replies.performItemClick(null, 1, 1);
		assertEquals(View.GONE, mark.getVisibility());
		SecondLevelChat chat = BailinRun.open(shadowOf(first).getNextStartedActivity());
		assertEquals("小王", text(chat.findViewById(R.id.second_chat_title)));
		assertTrue(rows(chat.findViewById(R.id.reply_messages)).get(0).startsWith("我会修水管"));

		first.findViewById(R.id.btn_finish).performClick();
		BailinRun.waitFor(() -> first.findViewById(R.id.btn_finish).getVisibility() == View.GONE);
		assertEquals("已结束", text(first.findViewById(R.id.state)));
		assertEquals(-1, HttpProtocol.httpGetRequestById(phone, request).finishState);
		// MyBailin's row, and the request opened again, show it finished
		assertTrue(rows(requests).get(0), rows(requests).get(0).contains("已结束"));
		requests.performItemClick(null, 0, 0);
		FirstLevelChat again = BailinRun.open(shadowOf(my).getNextStartedActivity());
		assertEquals(View.GONE, again.findViewById(R.id.btn_finish).getVisibility());
	}

	@Test
	public void myRepliesMarkNewMessagesAndOpenTheirChat() throws Exception {
		twoUsers();
		post(wang, "借梯子", 24, 2);
		int wangsRequest = myRequests(wang).get(0);
		int thread = as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我有梯子")).repid;
		start();
		MyBailin my = BailinRun.tab(MyBailin.class);
		my.findViewById(R.id.my_replies_tv).performClick();
		ListView replies = my.findViewById(R.id.my_replies_lv);
		assertEquals(1, rows(replies).size());
		assertTrue(rows(replies).get(0), rows(replies).get(0).matches("小王 .*我说：\"我有梯子\""));
		View mark = my.findViewById(R.id.mybailin_reply_msg_hint);
		assertEquals(View.GONE, mark.getVisibility());

		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "太好了"));
		sync();
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertTrue(rows(replies).get(0).endsWith("\" 1"));

		// its request comes from the server, then the chat opens
		replies.performItemClick(null, 0, 0);
		BailinRun.waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		SecondLevelChat chat = BailinRun.open(shadowOf(my).getNextStartedActivity());
		assertEquals("小王", text(chat.findViewById(R.id.second_chat_title)));
		assertEquals("借梯子", text(chat.findViewById(R.id.reply_info_request_name)));
		List<String> shown = rows(chat.findViewById(R.id.reply_messages));
		assertTrue(shown.toString(), shown.size() == 2 && shown.get(0).startsWith("我有梯子") && shown.get(1).startsWith("太好了"));
		sync();
		assertEquals(View.GONE, mark.getVisibility());
	}

	@Test
	public void aMessageSentSoonAfterTheStartShowsOnce() throws Exception {
		twoUsers();
		post(wang, "借梯子", 24, 2);
		int wangsRequest = myRequests(wang).get(0);
		as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我有梯子"));
		newProcess();
		BailinRun.start();
		BailinRun.waitFor(() -> SessionManager.isLogined);
		// the loop's first round, which brings my messages from before this start, follows the login
		long loggedIn = System.currentTimeMillis();
		MyBailin my = BailinRun.tab(MyBailin.class);
		ListView replies = my.findViewById(R.id.my_replies_lv);
		BailinRun.waitFor(() -> rows(replies).size() == 1);
		assertTrue(System.currentTimeMillis() - loggedIn < 5000);

		replies.performItemClick(null, 0, 0);
		BailinRun.waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		SecondLevelChat chat = BailinRun.open(shadowOf(my).getNextStartedActivity());
		ListView messages = chat.findViewById(R.id.reply_messages);
		send(chat, "什么时候来拿？");
		BailinRun.waitFor(() -> rows(messages).size() == 2);
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		sync();
		assertEquals(2, rows(messages).size());
	}

	@Test
	public void aParcelCarriesTheFinishTimeTheRequestIdAndTheRecentRequest() {
		Request request = new Request(1, "取快递", "5", "2026/12/16 12:00", "2026/12/17 12:00", "", 2, 0, 0,
				false, 1, "2026/12/16 13:00", "", "王", 0, 0, 0);
		Profile profile = new Profile();
		profile.recentreq = "取快递";
		Intent copy = BailinRun.parcelled(new Intent().putExtra("request", request)
				.putExtra("message", new ChatMessage(1, 2, 3, 4, "2026/12/16 12:00", "好", "王"))
				.putExtra("profile", profile));
		copy.setExtrasClassLoader(Request.class.getClassLoader());

		assertEquals("2026/12/16 13:00", ((Request) copy.getParcelableExtra("request")).timefinish);
		assertEquals(4, ((ChatMessage) copy.getParcelableExtra("message")).reqid);
		assertEquals("取快递", ((Profile) copy.getParcelableExtra("profile")).recentreq);
	}

	@Test
	public void anEmptyMessageIsNotSentAndFailedSendsSaySo() throws Exception {
		twoUsers();
		post(wang, "取快递", 24, 0);
		SecondLevelChat chat = chatOnFirstNearbyRequest();
		send(chat, " ");
		assertEquals("消息不能为空", toast());
		String server = HttpProtocol.mStrBaseUrl;
		HttpProtocol.mStrBaseUrl = "http://127.0.0.1:1/controllers/";
		send(chat, "我去取");
		BailinRun.waitFor(() -> "回复失败".equals(toast()));
		HttpProtocol.mStrBaseUrl = server;
		assertEquals(0, serverMessages(app()).size());

		send(chat, "我去取");
		BailinRun.waitFor(() -> rows(chat.findViewById(R.id.reply_messages)).size() == 1);
		HttpProtocol.mStrBaseUrl = "http://127.0.0.1:1/controllers/";
		send(chat, "马上到");
		BailinRun.waitFor(() -> "消息发送失败".equals(toast()));
		HttpProtocol.mStrBaseUrl = server;
	}

	/**
	 * An empty server, 小王 logged in on his phone, and 小林's mobile saved in the app (lin: 小林
	 * before this start of the app).
	 */
	private void twoUsers() {
		BailinRun.reset();
		wang = login(BailinRun.registerUser("小王"));
		SessionManager.mobile = BailinRun.registerUser("小林");
		lin = login(SessionManager.mobile);
	}

	/**
	 * Starts the app and waits for the login and the first sync round; the sync loop stops: the
	 * test syncs.
	 */
	private static void start() throws Exception {
		newProcess();
		BailinRun.start();
		BailinRun.waitFor(() -> SessionManager.isLogined);
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		sync();
	}

	/** One round of the sync loop, with what it hands to the screens. */
	private static void sync() throws Exception {
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		BailinRun.waitFor(() -> true);
	}

	/**
	 * The app's static state as a process started now has it (in this JVM it outlives a start): no
	 * nearby or own requests or replies, no sync cursor, and HttpProtocol's page anchor, its
	 * class-load second, now (browseTab() clears the newest-requests cursor). After a test it leaves
	 * the lists empty as they were.
	 */
	private static void newProcess() throws Exception {
		((List<?>) ReflectionHelpers.getStaticField(NearbyRequestsAdapter.class, "mRequestList")).clear();
		NearbyRequestsAdapter.PAGE_NUM = 1;
		((List<?>) ReflectionHelpers.getStaticField(MyRequestAdapter.class, "myRequests")).clear();
		((List<?>) ReflectionHelpers.getStaticField(MyReplyAdapter.class, "myReplies")).clear();
		ReflectionHelpers.setStaticField(HttpProtocol.class, "mTimestamp", null);
		Field anchor = HttpProtocol.class.getDeclaredField("mStaticTimestamp");
		Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
		unsafe.putObject(unsafe.staticFieldBase(anchor), unsafe.staticFieldOffset(anchor),
				"" + System.currentTimeMillis() / 1000);
	}

	/** The browse tab, built as the host does, first in this process: its newest-requests cursor unset. */
	private static BrowseRequests browseTab() {
		ReflectionHelpers.setStaticField(HttpProtocol.class, "mDynamicTimestamp", null);
		return BailinRun.tab(BrowseRequests.class);
	}

	/** The app starts and shows the nearby requests; a tap on the first opens its chat. */
	private static SecondLevelChat chatOnFirstNearbyRequest() throws Exception {
		start();
		BrowseRequests browse = browseTab();
		BailinRun.waitFor(() -> rows(browse.getListView()).size() == 1);
		browse.getListView().performItemClick(null, 0, 0);
		return BailinRun.open(shadowOf(browse).getNextStartedActivity());
	}

	/** Logs mobile in on another phone; its session (PHPSESSID, user id). */
	private static String[] login(String mobile) {
		return as(new String[] { "dummyid", "-1" }, () -> {
			HttpProtocol.httpLogin(new DefaultHttpClient(), null, mobile, null, null,
					SessionManager.DEFAULT_LATITUDE, SessionManager.DEFAULT_LONGITUDE);
			return new String[] { HttpProtocol.mSessionId, "" + HttpProtocol.mUserId };
		});
	}

	/** The app's session. */
	private static String[] app() {
		return new String[] { HttpProtocol.mSessionId, "" + HttpProtocol.mUserId };
	}

	/** Runs call with that user's session in HttpProtocol; the app's is kept. */
	private static <T> T as(String[] session, Supplier<T> call) {
		String sessionId = HttpProtocol.mSessionId;
		int userId = HttpProtocol.mUserId;
		HttpProtocol.mSessionId = session[0];
		HttpProtocol.mUserId = Integer.parseInt(session[1]);
		try {
			return call.get();
		} finally {
			HttpProtocol.mSessionId = sessionId;
			HttpProtocol.mUserId = userId;
		}
	}

	/** That user asks for help k * 500 m north of the app's place. */
	private void post(String[] session, String name, int hours, int k) {
		as(session, () -> HttpProtocol.httpPostRequest(phone, name, "0", hours, "帮忙",
				SessionManager.current_latitude_d + k * 0.0045, SessionManager.current_longitude_d, ""));
	}

	/** All that the server holds for that user (a sync from no cursor); the app's cursor is kept. */
	private static void serverState(String[] session) {
		as(session, () -> {
			Object cursor = ReflectionHelpers.getStaticField(HttpProtocol.class, "mTimestamp");
			assertTrue(HttpProtocol.httpSyncAllData(new DefaultHttpClient(), null));
			ReflectionHelpers.setStaticField(HttpProtocol.class, "mTimestamp", cursor);
			return null;
		});
	}

	/** The ids of that user's requests on the server, the newest first. */
	private static List<Integer> myRequests(String[] session) {
		serverState(session);
		List<Integer> ids = HttpProtocol.getmMyRequestList().stream().map(r -> r.id).collect(Collectors.toList());
		java.util.Collections.reverse(ids);
		return ids;
	}

	/** The messages of that user's chats on the server, oldest first. */
	private static List<ChatMessage> serverMessages(String[] session) {
		serverState(session);
		return HttpProtocol.getUpdatedMessageList();
	}

	private static List<String> texts(List<ChatMessage> messages) {
		return messages.stream().map(m -> m.msg).collect(Collectors.toList());
	}

	private static void send(Activity chat, String message) {
		((EditText) chat.findViewById(R.id.message_content)).setText(message);
		chat.findViewById(R.id.message_send).performClick();
	}

	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What a view shows: the texts of its visible text views, in layout order. */
	private static String text(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text = (text + " " + text(((ViewGroup) view).getChildAt(i))).trim();
		}
		return text;
	}

	/** What the rows of a list show (its footer aside). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				rows.add(text(adapter.getView(i, null, list)));
			}
		}
		return rows;
	}

	private static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The request names in the nearby list, in order. */
	private static List<String> names(ListView list) {
		return rows(list).stream().map(row -> row.split(" ")[2]).collect(Collectors.toList());
	}

	private static List<String> names(int... numbers) {
		List<String> names = new ArrayList<>();
		for (int n : numbers) {
			names.add("需求" + n);
		}
		return names;
	}
}
