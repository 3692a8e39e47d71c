/*
 * End-to-end Robolectric tests of browsing nearby requests, replying and chatting, the my-requests
 * and my-replies lists, and chat notifications, all against the stub server. Other users act
 * through HttpProtocol's static calls: as swaps their session into HttpProtocol.mSessionId and
 * mUserId and then puts the app's session back. twoUsers resets the server and creates the wang
 * and lin sessions. start then mimics a fresh process, logs in as LIN, stops the loop and runs one
 * sync. Later server changes reach the screens only when a test calls sync. Helpers read server
 * state through a sync whose cursor is saved and restored, and read screens as text through
 * AppStarter.texts.
 */
package com.pridato.android.bangongweixiu;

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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.BrowseRequests;
import com.pridato.android.bangongweixiu.client.ui.activity.FirstLevelChat;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.activity.MyBailin;
import com.pridato.android.bangongweixiu.client.ui.activity.SecondLevelChat;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.NearbyRequestsAdapter;
import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;
import com.pridato.android.bangongweixiu.service.CmdService;
import com.pridato.android.bangongweixiu.service.net.HttpProtocol;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * 看需求、回复和聊天、我的求助、我的回复. The other users (小王, 小张) use their own phones: HttpProtocol
 * with their session. The app's user is 小林. The sync loop is stopped; the tests run the sync
 * rounds themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class RepliesAndChatTest {

	/**
	 * LIN is the mobile the app itself logs in with. WANG and ZHANG are only ever used from their
	 * own sessions.
	 */
	private static final String LIN = "13900000001", WANG = "13900000002", ZHANG = "13900000003";
	/**
	 * One client serves every call made on another user's behalf. Which user acts is chosen by the
	 * session that as installs, not by the client.
	 */
	private final DefaultHttpClient phone = new DefaultHttpClient();
	/**
	 * Each entry is a pair of session id and user id as a string, in the form user returns. lin is
	 * LIN's own session from before the app starts.
	 */
	private String[] wang, lin;

	@After
	public void tearDown() throws Exception {
		AppStarter.stop();
		// Besides stopping the app, this empties the adapters' static lists so the next test
		// starts with none.
		newProcess();
	}

	@Test
	public void browseListsNearbyRequestsWithOlderPagesAndSortsThem() throws Exception {
		twoUsers();
		// 小王 asked 12 times before the app started, k * 500 m away, open for 18 to 84 hours
		for (int i = 1; i <= 12; i++) {
			// For i = 12 this gives (60 % 12 + 1) * 6 + 12 = 18 hours at k = 0, the app's own
			// spot. For i = 7 it gives 84 hours at k = 1. Hours run from 18 to 84 and k from 0 to
			// 11, with no two requests sharing either value.
			post(wang, "需求" + i, ((i * 5) % 12 + 1) * 6 + 12, (i * 7) % 12);
		}
		MainTab main = start();
		BrowseRequests browse = (BrowseRequests) AppStarter.openTab(main, 0);
		ListView list = browse.getListView();
		// The first page holds ten rows, newest first.
		assertTrue(AppStarter.waitFor(() -> rows(list).size() == 10));
		// the hours left are one less once the second of the post has passed
		assertTrue(rows(list).get(0), rows(list).get(0).matches("小王 0.0米 需求12 帮忙 1[78]小时"));
		// Request 11 has 60 hours, shown as days, and lies at k = 5, which is 2500 m and so is
		// shown in kilometres.
		assertTrue(rows(list).get(1), rows(list).get(1).matches("小王 [0-9.]+公里 需求11 帮忙 2天"));
		assertEquals(names(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), names(list));

		// 底部加载更早的一页
		footer(list).performClick();
		assertTrue(AppStarter.waitFor(() -> rows(list).size() == 12));
		assertEquals(names(2, 1), names(list).subList(10, 12));

		// 回到这一页时新的求助在最上面
		post(wang, "需求13", 3, 12);
		// Pausing and resuming the browse screen reloads it, which brings request 13 to the top.
		new Instrumentation().callActivityOnPause(browse);
		new Instrumentation().callActivityOnResume(browse);
		assertTrue(AppStarter.waitFor(() -> rows(list).size() == 13));
		assertEquals("需求13", names(list).get(0));

		browse.findViewById(R.id.sort_requests_iv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Sort item 0 orders by distance, nearest first: requests 12, 7, 2 … 5 sit at k = 0, 1, 2
		// … 11, and request 13 at k = 12 comes last.
		assertEquals(names(12, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, 13), names(list));
		browse.findViewById(R.id.sort_requests_iv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Sort item 1 orders by hours left, most first: 84 (7), 78 (2), 72 (9) and so on down to
		// 18 (12) and 3 (13).
		assertEquals(names(7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, 12, 13), names(list));
	}

	@Test
	public void aTapRepliesToTheRequestAndTheChatGoesBothWays() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		// This chat comes from tapping the only nearby request, which wang posted.
		SecondLevelChat chat = chatOnFirstNearbyRequest();
		assertEquals("小王", text(chat, R.id.second_chat_title));
		assertEquals("修电脑", text(chat, R.id.reply_info_request_name));

		// 第一条是回复(reply.php)，以后的是消息(addMessage.php)
		ListView messages = (ListView) chat.findViewById(R.id.reply_messages);
		// The first send creates the reply on the server and is waited for. The second send then
		// shows at once, as the next line asserts without waiting.
		send(chat, "我会修");
		assertTrue(AppStarter.waitFor(() -> rows(messages).size() == 1));
		send(chat, "什么时候方便？");
		assertEquals(2, rows(messages).size());
		assertTrue(AppStarter.waitFor(() -> texts(serverMessages(app())).equals(Arrays.asList("我会修", "什么时候方便？"))));
		// The first server message carries the app user's id and the repid that wang answers on.
		final ChatMessage sent = serverMessages(app()).get(0);
		assertEquals(SessionManager.userProfile.id, sent.userid);

		// 小王的回答随同步进入打开的聊天，马上标为已读，没有通知
		as(wang, () -> HttpProtocol.httpAddMessage(phone, sent.repid, "明天下午"));
		sync();
		assertEquals(3, rows(messages).size());
		assertTrue(rows(messages).get(2).startsWith("明天下午"));
		// The open chat marks the incoming message read on the server, so no notification is
		// raised.
		assertTrue(AppStarter.waitFor(() -> serverMessages(app()).get(2).readed == ChatMessage.READED));
		assertEquals(0, notifications().size());
	}

	@Test
	public void aMessageInAChatNotOnScreenIsNotifiedAndTheNotificationOpensIt() throws Exception {
		twoUsers();
		String[] zhang = user(ZHANG, "小张");
		post(wang, "搬家", 24, 1);
		final int wangsRequest = myRequests(wang).get(0).id;
		// lin replies before the app starts, and the reply's repid is the chat thread that wang's
		// messages go to.
		final int thread = as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我来帮你")).repid;
		start();
		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "好的"));
		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "几点？"));
		sync();
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		// number counts both unread messages, and the text shows the sender with the latest
		// message.
		assertEquals(2, notification.number);
		assertEquals("小王: 几点？", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// 打开通知：显示那个聊天(连同这次启动前我发的回复)，标为已读，通知和它的计数都清掉
		SecondLevelChat chat = AppStarter.open(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("小王", text(chat, R.id.second_chat_title));
		assertEquals("搬家", text(chat, R.id.reply_info_request_name));
		List<String> shown = rows((ListView) chat.findViewById(R.id.reply_messages));
		assertTrue(shown.toString(), shown.size() == 3 && shown.get(0).startsWith("我来帮你")
				&& shown.get(1).startsWith("好的") && shown.get(2).startsWith("几点？"));
		assertEquals(0, notifications().size());
		// Every message of the app's chats must become read on the server.
		assertTrue(AppStarter.waitFor(() -> {
			for (ChatMessage m : serverMessages(app())) {
				if (m.readed != ChatMessage.READED) {
					return false;
				}
			}
			return true;
		}));

		// The app posts its own request (2 hours, k = 0) and zhang replies to it. After the sync
		// there is one notification again, counting 1.
		post(app(), "遛狗", 2, 0);
		final int mine = myRequests(app()).get(0).id;
		as(zhang, () -> HttpProtocol.httpReply(phone, mine, "我去"));
		sync();
		assertEquals(1, notifications().get(0).number);
		// 和小王的聊天还开着，打开小张的通知：显示和小张的聊天
		SecondLevelChat other = AppStarter.open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		assertEquals("小张", text(other, R.id.second_chat_title));
		assertEquals("遛狗", text(other, R.id.reply_info_request_name));
	}

	@Test
	public void aChatTurnedOnItsSideShowsTheSameRequest() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		// AppStarter.turn returns the chat as it is after the screen is turned, and it must still
		// name the same request.
		SecondLevelChat turned = AppStarter.turn(chatOnFirstNearbyRequest());
		assertEquals("修电脑", text(turned, R.id.reply_info_request_name));
	}

	@Test
	public void aReplySentJustBeforeLeavingTheChatIsKept() throws Exception {
		twoUsers();
		post(wang, "修电脑", 24, 0);
		SecondLevelChat chat = chatOnFirstNearbyRequest();
		send(chat, "我会修");
		// 马上离开：回复的结果来时聊天已经关了
		AppStarter.stop();
		assertTrue(AppStarter.waitFor(() -> SecondLevelChat.CURRENT_REPLY_ID > 0));
		assertEquals(Arrays.asList("我会修"), texts(serverMessages(app())));
	}

	@Test
	public void myRequestsMarkNewRepliesAndFinishing() throws Exception {
		twoUsers();
		String[] zhang = user(ZHANG, "小张");
		// The app starts before the request is posted, so the request arrives through a sync.
		MyBailin my = myTab(start());
		post(app(), "修水管", 48, 0);
		sync();
		ListView requests = (ListView) my.findViewById(R.id.my_requests_lv);
		assertEquals(1, rows(requests).size());
		assertTrue(rows(requests).get(0).startsWith("修水管"));
		View mark = my.findViewById(R.id.mybailin_request_msg_hint);
		assertEquals(View.GONE, mark.getVisibility());

		final int request = myRequests(app()).get(0).id;
		as(wang, () -> HttpProtocol.httpReply(phone, request, "我会修水管"));
		sync();
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The row ends with the count of new replies, here one.
		assertTrue(rows(requests).get(0).endsWith(" 1"));

		requests.performItemClick(null, 0, 0);
		final FirstLevelChat first = AppStarter.open(shadowOf(my).getNextStartedActivity());
		ListView replies = (ListView) first.findViewById(R.id.other_replies_lv);
		assertEquals(1, rows(replies).size());
		// A reply row shows the nickname, the reply text and its count.
		assertTrue(rows(replies).get(0), rows(replies).get(0).matches("小王 .*我会修水管 1"));
		// 求助打开时来的回复也显示
		as(zhang, () -> HttpProtocol.httpReply(phone, request, "我也会"));
		sync();
		assertEquals(2, rows(replies).size());
		// The newest reply, zhang's, is on top, which puts wang's at position 1.
		assertTrue(rows(replies).get(0).startsWith("小张"));

		// 看小王的回复：标记清掉，打开和他的聊天
		replies.performItemClick(null, 1, 1);
		assertEquals(View.GONE, mark.getVisibility());
		SecondLevelChat chat = AppStarter.open(shadowOf(first).getNextStartedActivity());
		assertEquals("小王", text(chat, R.id.second_chat_title));
		assertTrue(rows((ListView) chat.findViewById(R.id.reply_messages)).get(0).startsWith("我会修水管"));

		// Finishing hides the button, shows the finished state and sets finishState to -1 on the
		// server.
		first.findViewById(R.id.btn_finish).performClick();
		assertTrue(AppStarter.waitFor(() -> first.findViewById(R.id.btn_finish).getVisibility() == View.GONE));
		assertEquals("已结束", text(first, R.id.state));
		assertEquals(-1, HttpProtocol.httpGetRequestById(phone, request).finishState);
		// 我的求助里这一条和再打开的求助都是已结束
		assertTrue(rows(requests).get(0), rows(requests).get(0).contains("已结束"));
		requests.performItemClick(null, 0, 0);
		FirstLevelChat again = AppStarter.open(shadowOf(my).getNextStartedActivity());
		assertEquals(View.GONE, again.findViewById(R.id.btn_finish).getVisibility());
	}

	@Test
	public void myRepliesMarkNewMessagesAndOpenTheirChat() throws Exception {
		twoUsers();
		post(wang, "借梯子", 24, 2);
		final int wangsRequest = myRequests(wang).get(0).id;
		// lin's reply comes before the app starts, so my replies shows it after the first sync.
		final int thread = as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我有梯子")).repid;
		MyBailin my = myTab(start());
		// This switches the tab from my requests to my replies.
		my.findViewById(R.id.my_replies_tv).performClick();
		ListView replies = (ListView) my.findViewById(R.id.my_replies_lv);
		assertEquals(1, rows(replies).size());
		assertTrue(rows(replies).get(0), rows(replies).get(0).matches("小王 .*我说：\"我有梯子\""));
		View mark = my.findViewById(R.id.mybailin_reply_msg_hint);
		assertEquals(View.GONE, mark.getVisibility());

		as(wang, () -> HttpProtocol.httpAddMessage(phone, thread, "太好了"));
		sync();
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertTrue(rows(replies).get(0).endsWith("\" 1"));

		replies.performItemClick(null, 0, 0);
		SecondLevelChat chat = AppStarter.open(shadowOf(my).getNextStartedActivity());
		assertEquals("小王", text(chat, R.id.second_chat_title));
		assertEquals("借梯子", text(chat, R.id.reply_info_request_name));
		List<String> shown = rows((ListView) chat.findViewById(R.id.reply_messages));
		assertTrue(shown.toString(), shown.size() == 2 && shown.get(0).startsWith("我有梯子") && shown.get(1).startsWith("太好了"));
		// Opening the chat plus one more sync clears the new-message mark.
		sync();
		assertEquals(View.GONE, mark.getVisibility());
	}

	@Test
	public void aMessageSentSoonAfterTheStartShowsOnce() throws Exception {
		twoUsers();
		post(wang, "借梯子", 24, 2);
		final int wangsRequest = myRequests(wang).get(0).id;
		as(lin, () -> HttpProtocol.httpReply(phone, wangsRequest, "我有梯子"));
		// Unlike start, this leaves the sync loop running, so the first sync after login happens
		// by itself within the time checked below.
		newProcess();
		MainTab main = AppStarter.start(LIN);
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		// 登录后马上第一轮同步，带来这次启动前我发的消息
		long loggedIn = System.currentTimeMillis();
		MyBailin my = myTab(main);
		final ListView replies = (ListView) my.findViewById(R.id.my_replies_lv);
		assertTrue(AppStarter.waitFor(() -> rows(replies).size() == 1));
		assertTrue(System.currentTimeMillis() - loggedIn < 5000);

		replies.performItemClick(null, 0, 0);
		SecondLevelChat chat = AppStarter.open(shadowOf(my).getNextStartedActivity());
		final ListView messages = (ListView) chat.findViewById(R.id.reply_messages);
		send(chat, "什么时候来拿？");
		assertTrue(AppStarter.waitFor(() -> rows(messages).size() == 2));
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
		// The intent goes through AppStarter.parcelled. The app's class loader is set so that its
		// Parcelable types can be read back from the extras.
		Intent copy = AppStarter.parcelled(new Intent().putExtra("request", request)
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
		final SecondLevelChat chat = chatOnFirstNearbyRequest();
		// A blank message is refused on the device with a toast.
		send(chat, " ");
		assertEquals("消息不能为空", toast());
		String server = HttpProtocol.mStrBaseUrl;
		// Port 1 on the local host makes every request fail. The first send is a reply, so the
		// reply-failure toast shows and the server keeps nothing.
		HttpProtocol.mStrBaseUrl = "http://127.0.0.1:1/controllers/";
		send(chat, "我去取");
		assertTrue(AppStarter.waitFor(() -> "回复失败".equals(toast())));
		HttpProtocol.mStrBaseUrl = server;
		assertEquals(0, serverMessages(app()).size());

		// With the base URL restored the reply succeeds, so the next send is a message, and
		// failing it gives the message-failure toast.
		send(chat, "我去取");
		assertTrue(AppStarter.waitFor(() -> rows((ListView) chat.findViewById(R.id.reply_messages)).size() == 1));
		HttpProtocol.mStrBaseUrl = "http://127.0.0.1:1/controllers/";
		send(chat, "马上到");
		assertTrue(AppStarter.waitFor(() -> "消息发送失败".equals(toast())));
		HttpProtocol.mStrBaseUrl = server;
	}

	/** 服务器上有小王(在他的手机上登录)和小林(lin: 这次启动前的小林)。 */
	private void twoUsers() {
		// The server is reset before any user is created.
		AppStarter.reset();
		wang = user(WANG, "小王");
		lin = user(LIN, "小林");
	}

	/** Registers and logs in a user on their own phone, with a nickname; returns the session. */
	private static String[] user(final String mobile, final String nickname) {
		AppStarter.register(mobile);
		// The login runs under a placeholder session ("dummyid", -1). The new session id and user
		// id are read right after it, before as restores the app's values.
		final String[] session = as(new String[] { "dummyid", "-1" }, () -> {
			HttpProtocol.httpLogin(new DefaultHttpClient(), null, mobile, null, null,
					SessionManager.DEFAULT_LATITUDE, SessionManager.DEFAULT_LONGITUDE);
			return new String[] { HttpProtocol.mSessionId, "" + HttpProtocol.mUserId };
		});
		// The nickname is set under the new session, so rows show it instead of the mobile.
		as(session, () -> HttpProtocol.httpEmailMobileUpdate(new DefaultHttpClient(), null, null, null, mobile, nickname));
		return session;
	}

	/** 启动：小林登录，第一轮同步；同步循环停下，由测试来同步。 */
	private static MainTab start() throws Exception {
		newProcess();
		// 看需求随启动界面建立，这是它在本进程的第一次加载
		ReflectionHelpers.setStaticField(HttpProtocol.class, "mDynamicTimestamp", null);
		MainTab main = AppStarter.start(LIN);
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		((CmdService) SessionManager.getInstance().getCmdService()).stopSync();
		sync();
		return main;
	}

	/** The 我的 tab, once its friends are fetched. */
	private static MyBailin myTab(MainTab main) {
		final MyBailin my = (MyBailin) AppStarter.openTab(main, 2);
		// The tab is returned only once the friends progress bar is gone.
		assertTrue(AppStarter.waitFor(() -> my.findViewById(R.id.my_friends_empty_pb).getVisibility() == View.GONE));
		return my;
	}

	/** 一轮同步，以及它交给界面的。 */
	private static void sync() throws Exception {
		// syncAllData must report true. The wait that follows has a condition true from the start
		// and is called only for what it runs while waiting.
		assertTrue(SessionManager.getInstance().getCmdService().syncAllData());
		AppStarter.waitFor(() -> true);
	}

	/**
	 * The app's static state as a process started now has it (in this JVM it outlives a start): no
	 * nearby or own requests or replies, no sync cursor, and HttpProtocol's page anchor, its
	 * class-load second, now. After a test it leaves the lists empty as they were.
	 */
	private static void newProcess() throws Exception {
		((List<?>) ReflectionHelpers.getStaticField(NearbyRequestsAdapter.class, "mRequestList")).clear();
		// The nearby list starts again at page 1.
		NearbyRequestsAdapter.PAGE_NUM = 1;
		((List<?>) ReflectionHelpers.getStaticField(MyRequestAdapter.class, "myRequests")).clear();
		((List<?>) ReflectionHelpers.getStaticField(MyReplyAdapter.class, "myReplies")).clear();
		// A null mTimestamp means no sync cursor, so the next sync brings everything.
		ReflectionHelpers.setStaticField(HttpProtocol.class, "mTimestamp", null);
		// mStaticTimestamp is written through Unsafe at its static field offset. The value is
		// whole seconds: 12345678 ms gives "12345".
		Field anchor = HttpProtocol.class.getDeclaredField("mStaticTimestamp");
		Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
		unsafe.putObject(unsafe.staticFieldBase(anchor), unsafe.staticFieldOffset(anchor),
				"" + System.currentTimeMillis() / 1000);
	}

	/** 启动后在看需求里点第一条，打开它的聊天。 */
	private static SecondLevelChat chatOnFirstNearbyRequest() throws Exception {
		// start resets the process state and logs in before the browse tab opens. The tap comes
		// only once the single request is listed.
		final BrowseRequests browse = (BrowseRequests) AppStarter.openTab(start(), 0);
		assertTrue(AppStarter.waitFor(() -> rows(browse.getListView()).size() == 1));
		browse.getListView().performItemClick(null, 0, 0);
		return AppStarter.open(shadowOf(browse).getNextStartedActivity());
	}

	/** The app's session. */
	private static String[] app() {
		// The app's own session, in the same pair form that user returns.
		return new String[] { HttpProtocol.mSessionId, "" + HttpProtocol.mUserId };
	}

	/** Runs call with that user's session in HttpProtocol; the app's is kept. */
	private static <T> T as(String[] session, Supplier<T> call) {
		// The previous values are restored in finally, so the app's session survives even when
		// call throws.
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
	private void post(String[] session, final String name, final int hours, final int k) {
		// 0.0045 degrees of latitude is about 500 m, so k = 2 puts the request about 1 km north.
		as(session, () -> HttpProtocol.httpPostRequest(phone, name, "0", hours, "帮忙",
				SessionManager.current_latitude_d + k * 0.0045, SessionManager.current_longitude_d, ""));
	}

	/** All that the server holds for that user (a sync from no cursor); the app's cursor is kept. */
	private static void serverState(String[] session) {
		as(session, () -> {
			// The app's cursor is saved before the sync and put back after it, so the app's next
			// sync is unaffected.
			Object cursor = ReflectionHelpers.getStaticField(HttpProtocol.class, "mTimestamp");
			assertTrue(HttpProtocol.httpSyncAllData(new DefaultHttpClient(), null));
			ReflectionHelpers.setStaticField(HttpProtocol.class, "mTimestamp", cursor);
			return null;
		});
	}

	/** That user's requests on the server, the newest first. */
	private static List<Request> myRequests(String[] session) {
		serverState(session);
		// The synced list is copied and reversed to put the newest first.
		List<Request> requests = new ArrayList<Request>(HttpProtocol.getmMyRequestList());
		java.util.Collections.reverse(requests);
		return requests;
	}

	/** The messages of that user's chats on the server, oldest first. */
	private static List<ChatMessage> serverMessages(String[] session) {
		serverState(session);
		return HttpProtocol.getUpdatedMessageList();
	}

	private static List<String> texts(List<ChatMessage> messages) {
		List<String> texts = new ArrayList<String>();
		for (ChatMessage m : messages) {
			texts.add(m.msg);
		}
		return texts;
	}

	private static void send(Activity chat, String message) {
		((EditText) chat.findViewById(R.id.message_content)).setText(message);
		chat.findViewById(R.id.message_send).performClick();
	}

	private static String text(Activity activity, int id) {
		return String.join(" ", AppStarter.texts(activity.findViewById(id)));
	}

	private static String toast() {
		// Returns null when no toast has been shown. Otherwise it joins the texts of the toast's
		// view with spaces.
		return ShadowToast.getLatestToast() == null ? null
				: String.join(" ", AppStarter.texts(ShadowToast.getLatestToast().getView()));
	}

	private static List<Notification> notifications() {
		// Reads the notifications currently held by Robolectric's shadow NotificationManager.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What the rows of a list show (its footer aside). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list without an adapter yields no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Header and footer positions are skipped, so the load-more footer never counts as a
			// row.
			if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				rows.add(String.join(" ", AppStarter.texts(adapter.getView(i, null, list))));
			}
		}
		return rows;
	}

	private static View footer(ListView list) {
		// The footer is taken to be the adapter's last position.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The request names in the nearby list, in order. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (String row : rows(list)) {
			// The name is the third word of a row, so "… 0.0米 需求12 帮忙 18小时" gives 需求12.
			names.add(row.split(" ")[2]);
		}
		return names;
	}

	/**
	 * names(12, 11) gives 需求12 and 需求11, the form that posts use in the browse test.
	 */
	private static List<String> names(int... numbers) {
		List<String> names = new ArrayList<String>();
		for (int n : numbers) {
			names.add("需求" + n);
		}
		return names;
	}
}
