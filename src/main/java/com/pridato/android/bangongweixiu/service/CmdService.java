/*
 * Turns each ICommand call into one HttpProtocol request and converts the answer. For list
 * commands, the list is read from an HttpProtocol getter after the request succeeds, and null
 * means failure. The sync thread polls only while SessionManager.isLogined is set, which Register
 * sets after login, and hands each round's results to the main thread through mHandler. The chat
 * screen sets secondLevelUserId, which decides which unread messages count as new. messageNum
 * grows with those messages until clearMessageNum resets it.
 */
package com.pridato.android.bangongweixiu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.FirstLevelChat;
import com.pridato.android.bangongweixiu.client.ui.activity.MyBailin;
import com.pridato.android.bangongweixiu.client.ui.activity.SecondLevelChat;
import com.pridato.android.bangongweixiu.client.ui.adapter.FirstChatLevelReplyListAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;
import com.pridato.android.bangongweixiu.parcelableBeans.Provider;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;
import com.pridato.android.bangongweixiu.service.net.HttpClientFactory;
import com.pridato.android.bangongweixiu.service.net.HttpProtocol;
import com.pridato.android.bangongweixiu.service.net.LoginResult;
import com.pridato.android.bangongweixiu.service.serviceIpc.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * 命令服务：ICommand在本进程内的实现，由启动界面创建并注册到SessionManager。
 * Each command is one HttpProtocol call on the shared client, made on the caller's thread. The sync
 * loop (startSync/stopSync) calls syncAllData on its own client while a user is logged in: it feeds
 * the adapters' lists and unread hints on the main thread, refreshes the screens registered with
 * SessionManager, and notifies new messages of a chat that is not on screen.
 */
public class CmdService implements ICommand {

	// 同步间隔，毫秒
	private static final int SYNC_INTERVAL = 10000;
	/**
	 * One id for every chat notification, so a new notification replaces the last one and
	 * clearNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 1;

	private Context mContext;
	/**
	 * Used by the commands, which callers such as Register invoke from their own worker threads.
	 */
	private HttpClient client = HttpClientFactory.getThreadSafeClient();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Both the handle of the loop thread and its stop signal: the loop keeps running only while
	 * this field still points at it.
	 */
	private volatile Thread syncThread = null;
	// 通知上显示的未读消息数
	private int messageNum = 0;
	// 正在聊天界面上的对方用户id，-1表示没有
	private volatile int secondLevelUserId = -1;
	// 启动后还没有同步过
	private boolean firstSync = true;

	public CmdService(Context context) {
		mContext = context;
	}

	/**
	 * Does nothing while a loop thread is set, so repeated calls keep a single loop.
	 */
	public void startSync() {
		if (syncThread != null) {
			return;
		}
		syncThread = new Thread() {
			@Override
			public void run() {
				// After stopSync, or after a later startSync replaces the field, the old thread
				// leaves at its next check even if the interrupt came outside its sleep.
				while (syncThread == this) {
					// Before login the thread only sleeps. firstSync stays true, so it checks
					// every second and syncs within about a second of login.
					if (SessionManager.isLogined) {
						syncAllData();
					}
					try {
						// 第一次同步之前每秒看一次，登录后马上同步
						Thread.sleep(firstSync ? 1000 : SYNC_INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt from stopSync during the sleep ends the loop at once.
						break;
					}
				}
			}
		};
		syncThread.start();
	}

	public void stopSync() {
		// Clears the field before interrupting, so the thread sees the stop at its next check; a
		// round already running finishes its network calls and still posts its results.
		Thread thread = syncThread;
		syncThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Returns null when the request gives no result or a nonzero reason; otherwise copies the
	 * server's fields into a new Profile.
	 */
	public Profile login(String imsi, String mobile, String username, String password, double latitude, double longitude) {
		LoginResult result = HttpProtocol.httpLogin(client, imsi, mobile, username, password, latitude, longitude);
		if (result == null || result.reason != 0) {
			return null;
		}
		Profile profile = new Profile();
		profile.id = result.userid;
		profile.mobile = result.mobile;
		profile.name = result.nickname;
		profile.email = result.email;
		profile.imgUrl = result.headImageUrl;
		profile.distance = result.distance;
		profile.provides = result.provides;
		return profile;
	}

	/**
	 * Returns nothing, so callers cannot tell whether a code was sent.
	 */
	public void getCheckCode(String mobile) {
		HttpProtocol.httpAquireCheckcode(client, mobile);
	}

	/**
	 * Returns the user id from HttpProtocol; Register treats a value above 0 as success.
	 */
	public int register(String checkcode, String imsi, String accountname, String password, String email, String mobile, int invcode, double latitude, double longitude) {
		return HttpProtocol.httpRegister(client, checkcode, imsi, accountname, password, email, mobile, invcode, latitude, longitude);
	}

	/**
	 * The http call reports success and leaves the parsed list in HttpProtocol, and the getter
	 * then reads it; null means the call failed. The list commands below follow the same pattern.
	 */
	public List<Profile> sendAllNumbers(String allnumbers, String mostcontactfriends) {
		if (!HttpProtocol.httpSendAllNumbers(client, allnumbers, mostcontactfriends)) {
			return null;
		}
		return HttpProtocol.getmFriendProfiles();
	}

	public List<Request> getLatestRequests(double latitude, double longitude) {
		if (!HttpProtocol.httpGetLatestRequests(client, latitude, longitude)) {
			return null;
		}
		return HttpProtocol.getmLatestRequests();
	}

	/**
	 * page selects an older page of requests around the given position.
	 */
	public List<Request> getPreviousRequests(int page, double latitude, double longitude) {
		if (!HttpProtocol.httpGetPreviousRequests(client, page, latitude, longitude)) {
			return null;
		}
		return HttpProtocol.getmPreviousRequests();
	}

	public CommitResult postRequest(String name, String pay, int exptime, String description, double latitude, double longitude, String phoneNumbers) {
		return HttpProtocol.httpPostRequest(client, name, pay, exptime, description, latitude, longitude, phoneNumbers);
	}

	public CommitResult postConsult(String name, String pay, int exptime, String description, double latitude, double longitude, int show, String phoneNumbers) {
		return HttpProtocol.httpPostConsult(client, name, pay, exptime, description, latitude, longitude, show, phoneNumbers);
	}

	public List<Provider> getProviers(String requestName, double latitude, double longitude) {
		if (!HttpProtocol.httpGetProviders(client, requestName, latitude, longitude)) {
			return null;
		}
		return HttpProtocol.getmProviderList();
	}

	/**
	 * Reads HttpProtocol.LAST_ERROR as it stands when called; it is not tied to any one command.
	 */
	public String getLastError() {
		return HttpProtocol.LAST_ERROR;
	}

	/**
	 * Unlike most commands, this one and uploadHeadImg do not pass the shared client.
	 */
	public Provide addProvide(String name, String description, String photoPath) {
		return HttpProtocol.httpAddAProvide(name, description, photoPath);
	}

	public CommitResult deleteProvideById(int provideId) {
		return HttpProtocol.httpDeleteAProvide(client, provideId);
	}

	public List<Provide> getProvidesByUserId(int userId) {
		return HttpProtocol.httpGetProvidesById(client, userId);
	}

	/**
	 * Only cancels the notification; messageNum keeps its count until clearMessageNum.
	 */
	public void clearNotification() {
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	public void clearMessageNum() {
		messageNum = 0;
	}

	/**
	 * The chat screen passes the other user's id here. Messages from that user are then not new,
	 * get no hints and raise no notification, while -1 makes every unread message count.
	 */
	public void informSecondLevelStatus(int userId) {
		secondLevelUserId = userId;
	}

	public CommitResult requestFinish(int reqId, int repId) {
		return HttpProtocol.httpRequestFinish(client, reqId, repId);
	}

	public CommitResult reply(int reqId, String content) {
		return HttpProtocol.httpReply(client, reqId, content);
	}

	public CommitResult addMessage(int repId, String content) {
		return HttpProtocol.httpAddMessage(client, repId, content);
	}

	public boolean updateMessageStatus(int msgId) {
		return HttpProtocol.httpUpdateMessageStatus(client, msgId);
	}

	public CommitResult uploadHeadImg(String path) {
		return HttpProtocol.httpUploadHeadPhoto(path);
	}

	public CommitResult updateEmailMobile(String checkcode, String imsi, String email, String mobile, String nickname) {
		return HttpProtocol.httpEmailMobileUpdate(client, checkcode, imsi, email, mobile, nickname);
	}

	/**
	 * Page 0 or below returns the friend's latest list, and any higher page returns the
	 * previous-requests list; both are looked up by friendId.
	 */
	public List<Request> getFriendRequests(String friendId, int page, double latitude, double longitude) {
		if (!HttpProtocol.httpGetFriendRequests(client, friendId, page, latitude, longitude)) {
			return null;
		}
		// 两个列表都是ArrayList
		if (page > 0) {
			return HttpProtocol.getFriendPreviousRequest(friendId);
		}
		return HttpProtocol.getFriendLastedRequest(friendId);
	}

	/**
	 * One round of the sync loop. The network calls run on the calling thread; the lists are
	 * handed to the main thread, where the adapters and screens use them.
	 */
	public synchronized boolean syncAllData() {
		// Sync requests go through this loop client, not the one the commands use.
		HttpClient loopClient = HttpClientFactory.getLooPClient();
		// Each sync request carries the timestamp HttpProtocol currently holds.
		String timestamp = HttpProtocol.getmTimestamp();
		if (!HttpProtocol.httpSyncAllData(loopClient, timestamp)) {
			// On failure firstSync stays true, so the loop retries after one second.
			return false;
		}
		// 第一次同步时自己发的消息也要加到聊天记录里
		final boolean isFirstSync = firstSync;
		// The value is captured before it is cleared, so the posted runnable still knows this was
		// the first round.
		firstSync = false;
		final ArrayList<Request> myRequests = HttpProtocol.getmMyRequestList();
		final ArrayList<Reply> myReplies = HttpProtocol.getUpdatedMyReplyList();
		final ArrayList<Reply> otherReplies = HttpProtocol.getUpdatedOtherReplyList();
		final ArrayList<ChatMessage> messages = HttpProtocol.getUpdatedMessageList();
		// 我回复过的求助，打开回复时要用
		final ArrayList<Request> repliedRequests = new ArrayList<Request>();
		// Makes one extra request per reply on this thread; requests that come back null are left
		// out.
		for (Reply reply : myReplies) {
			Request request = HttpProtocol.httpGetRequestById(loopClient, reply.reqid);
			if (request != null) {
				repliedRequests.add(request);
			}
		}
		// 通知打开最后一条未读消息所在的聊天
		ChatMessage lastMessage = null;
		// Keeps the last new message in list order. Example: A unread from another user, B read
		// and C unread from the user on screen gives A.
		for (ChatMessage message : messages) {
			if (isNew(message)) {
				lastMessage = message;
			}
		}
		final ChatMessage notifyMessage = lastMessage;
		// Fetched here, off the main thread, so the runnable has what it needs to build the
		// notification.
		final Request notifyRequest = (lastMessage == null) ? null : HttpProtocol.httpGetRequestById(loopClient, lastMessage.reqid);

		// The adapters' static lists, the hints and the screens are changed only inside this
		// runnable, on the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				MyRequestAdapter.addMyRequestList(myRequests);
				for (Request request : repliedRequests) {
					MyReplyAdapter.addRequestToBuff(request);
				}
				MyReplyAdapter.addMyReplyList(myReplies);
				FirstChatLevelReplyListAdapter.addGlobalOtherReplyList(otherReplies);
				SecondLevelChat.addChatMessageList(messages, isFirstSync);
				boolean currentChatUpdated = false;
				// A message counts for the open chat when its repid equals
				// SecondLevelChat.CURRENT_REPLY_ID, whether read or not.
				for (ChatMessage message : messages) {
					if (message.repid == SecondLevelChat.CURRENT_REPLY_ID) {
						currentChatUpdated = true;
					}
					// isNew runs again here, against secondLevelUserId as it is when the runnable
					// runs. Each new message adds a hint to its request, reply, reply list and
					// friend, and raises messageNum by one.
					if (isNew(message)) {
						MyRequestAdapter.addMessageNumHint(message.reqid);
						MyReplyAdapter.addMessageNumHint(message.repid);
						FirstChatLevelReplyListAdapter.addMessageNumHkint(message.repid);
						MyFriendsAdapter.addMessageNumHint(message.userid);
						messageNum++;
					}
				}

				SessionManager sessionManager = SessionManager.getInstance();
				MyBailin myBailin = sessionManager.getMyBailinActivity();
				// Each screen getter returns null unless that screen is registered, and only
				// registered screens are refreshed.
				if (myBailin != null) {
					myBailin.updateMyRequestsView();
				}
				FirstLevelChat firstLevelChat = sessionManager.getFirstLevelChatActivity();
				if (firstLevelChat != null) {
					firstLevelChat.updateOtherRepliesList();
				}
				SecondLevelChat secondLevelChat = sessionManager.getSencondLevelChatActivity();
				// The chat list is redrawn only when this round brought a message for the reply it
				// shows.
				if (secondLevelChat != null && currentChatUpdated) {
					secondLevelChat.updateChatMessageListView();
				}
				// No notification is shown when no message was new or its request could not be
				// fetched.
				if (notifyMessage != null && notifyRequest != null) {
					showNotification(notifyMessage, notifyRequest);
				}
			}
		});
		return true;
	}

	/**
	 * An unread message from another user whose chat is not on screen.
	 */
	private boolean isNew(ChatMessage message) {
		// Reads the volatile secondLevelUserId, so a change from the chat screen takes effect at
		// the next check.
		return message.readed == ChatMessage.UNREADED && message.userid != secondLevelUserId;
	}

	private void showNotification(ChatMessage message, Request request) {
		// 头像只在发消息的是求助者时可知
		String headImgUrl = (request.userid == message.userid) ? request.imgurl : null;
		// Carries the reply, the sender, the request's details and the request id for the chat
		// screen that the notification opens.
		ReplyInfo replyInfo = new ReplyInfo(message.repid, message.userid, headImgUrl, message.nickname,
				request.name, request.description, request.pay, request.timeleft, request.finishState, request.id);
		Intent intent = new Intent(mContext, SecondLevelChat.class);
		intent.putExtra("replyinfo", replyInfo);
		intent.putExtra("clearmessagenum", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with the same target class means each new notification replaces the
		// previous intent's extras, so a tap opens the chat of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// setNumber shows messageNum, the count since the last clearMessageNum, and setAutoCancel
		// removes the notification when it is tapped.
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(mContext.getString(R.string.notification_flag))
				.setContentText(message.nickname + ": " + message.msg)
				.setNumber(messageNum)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		// Plays a sound for each notification shown, which happens at most once per sync round.
		Util.notifySound(mContext);
	}
}
