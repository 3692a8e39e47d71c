/*
 * Most ICommand methods forward to a static HttpProtocol call over the shared client. For list
 * queries they read the parsed list from HttpProtocol only after the call reports success,
 * returning null otherwise. startSync runs a daemon loop that calls syncAllData while a user is
 * logged in; each sync collects the updated lists, picks the unread messages from others outside
 * the open chat, fetches details for the newest one, then posts one Runnable to the main thread.
 * That Runnable feeds the adapters, refreshes whichever screens SessionManager holds and raises
 * the notification. informSecondLevelStatus and clearMessageNum are how the chat screen steers the
 * filter and the count.
 */
package com.pridato.android.bailin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.FirstLevelChat;
import com.pridato.android.bailin.client.ui.activity.MyBailin;
import com.pridato.android.bailin.client.ui.activity.SecondLevelChat;
import com.pridato.android.bailin.client.ui.adapter.FirstChatLevelReplyListAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.ChatMessage;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Provide;
import com.pridato.android.bailin.parcelableBeans.Provider;
import com.pridato.android.bailin.parcelableBeans.Reply;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;
import com.pridato.android.bailin.parcelableBeans.Request;
import com.pridato.android.bailin.service.net.HttpClientFactory;
import com.pridato.android.bailin.service.net.HttpProtocol;
import com.pridato.android.bailin.service.net.LoginResult;
import com.pridato.android.bailin.service.serviceIpc.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * 命令服务, in the app's own process: runs the screens' commands over HttpProtocol, and its sync
 * loop brings new requests, replies and messages into the screens and tells of new messages.
 * The start creates it, registers it with SessionManager and stops the loop when it ends.
 */
public class CmdService implements ICommand {
	private static final String TAG = CmdService.class.getSimpleName();

	/** 同步间隔(ms) */
	private static final int SYNC_INTERVAL = 10000;

	private Context mContext;
	/**
	 * Used by the screens' commands; sync and its lookups use HttpClientFactory.getLooPClient()
	 * instead.
	 */
	private HttpClient client = HttpClientFactory.getThreadSafeClient();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Thread syncThread = null;
	/**
	 * volatile because stopSync writes it on the caller's thread while the loop thread reads it.
	 */
	private volatile boolean syncing = false;

	/** 当前对话的用户, -1 when no chat is open */
	private volatile int chattingUserId = -1;
	/** 通知里的新消息数 */
	private int messageNum = 0;
	/** 启动后的第一次同步: it also brings my own messages, sent before this start */
	private boolean firstSync = true;

	public CmdService(Context context) {
		mContext = context;
	}

	/**
	 * Starts the sync loop: every SYNC_INTERVAL, while a user is logged in. Until the first sync
	 * has run it looks every second, so that sync follows the login.
	 */
	public void startSync() {
		syncing = true;
		syncThread = new Thread() {
			public void run() {
				while (syncing) {
					// Checked on every pass, so logging out pauses syncing without ending the
					// loop, and logging in resumes it.
					if (SessionManager.isLogined && SessionManager.userProfile != null) {
						syncAllData();
					}
					try {
						// firstSync clears only after a successful sync, so while logged out or
						// while syncs fail the loop keeps waking every second.
						Thread.sleep(firstSync ? 1000 : SYNC_INTERVAL);
					} catch (InterruptedException e) {
						// stopSync interrupts the thread, so the loop ends at once instead of
						// finishing its sleep.
						break;
					}
				}
			}
		};
		// Daemon, so the thread alone does not keep the VM running.
		syncThread.setDaemon(true);
		syncThread.start();
	}

	/**
	 * Ends the sync loop and waits for a sync under way, so nothing arrives after this returns.
	 */
	public void stopSync() {
		syncing = false;
		if (syncThread != null) {
			// interrupt wakes a sleeping loop; join then waits for a syncAllData in progress to
			// return.
			syncThread.interrupt();
			try {
				syncThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public Profile login(String imsi, String mobile, String username, String password, double latitude,
			double longitude) {
		LoginResult result = HttpProtocol.httpLogin(client, imsi, mobile, username, password, latitude, longitude);
		// A null result and a non-positive userid both mean the login failed; the caller gets
		// null.
		if (result == null || result.userid <= 0) {
			return null;
		}
		Profile profile = new Profile();
		profile.id = result.userid;
		profile.mobile = result.mobile;
		profile.email = result.email;
		profile.name = result.nickname;
		profile.imgUrl = result.headImageUrl;
		profile.provides = result.provides;
		return profile;
	}

	/**
	 * Returns HttpProtocol.LAST_ERROR as it stands, so it describes whatever HttpProtocol call
	 * last set it.
	 */
	public String getLastError() {
		return HttpProtocol.LAST_ERROR;
	}

	/**
	 * Unlike most commands, no client is passed to HttpProtocol here, as with uploadHeadImg.
	 */
	public Provide addProvide(String name, String description, String imagePath) {
		return HttpProtocol.httpAddAProvide(name, description, imagePath);
	}

	public CommitResult deleteProvideById(int provideId) {
		return HttpProtocol.httpDeleteAProvide(client, provideId);
	}

	public List<Provide> getProvidesByUserId(int userId) {
		return HttpProtocol.httpGetProvidesById(client, userId);
	}

	public List<Provider> getProviers(String reqName, double latitude, double longitude) {
		if (HttpProtocol.httpGetProviders(client, reqName, latitude, longitude)) {
			return HttpProtocol.getmProviderList();
		}
		return null;
	}

	public CommitResult postRequest(String name, String pay, int expTime, String description, double latitude,
			double longitude, String friendsPhone) {
		return HttpProtocol.httpPostRequest(client, name, pay, expTime, description, latitude, longitude, friendsPhone);
	}

	public CommitResult postConsult(String name, String pay, int expTime, String description, double latitude,
			double longitude, int show, String friendsPhone) {
		return HttpProtocol.httpPostConsult(client, name, pay, expTime, description, latitude, longitude, show,
				friendsPhone);
	}

	public CommitResult requestFinish(int requestId, int replyId) {
		return HttpProtocol.httpRequestFinish(client, requestId, replyId);
	}

	public List<Request> getFriendRequests(String friendId, int page, double latitude, double longitude) {
		if (!HttpProtocol.httpGetFriendRequests(client, friendId, page, latitude, longitude)) {
			return null;
		}
		// 更早的一页 or 最新的; both are the ArrayList just parsed
		if (page > 0) {
			return HttpProtocol.getFriendPreviousRequest(friendId);
		}
		// Reached with page 0 or below, which gives the latest requests.
		return HttpProtocol.getFriendLastedRequest(friendId);
	}

	public CommitResult uploadHeadImg(String localPath) {
		return HttpProtocol.httpUploadHeadPhoto(localPath);
	}

	public CommitResult updateEmailMobile(String checkcode, String imsi, String email, String mobile,
			String nickname) {
		return HttpProtocol.httpEmailMobileUpdate(client, checkcode, imsi, email, mobile, nickname);
	}

	public CommitResult reply(int requestId, String message) {
		return HttpProtocol.httpReply(client, requestId, message);
	}

	public CommitResult addMessage(int replyId, String message) {
		return HttpProtocol.httpAddMessage(client, replyId, message);
	}

	public boolean updateMessageStatus(int messageId) {
		return HttpProtocol.httpUpdateMessageStatus(client, messageId);
	}

	public void clearNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.notification_flag);
	}

	public void clearMessageNum() {
		messageNum = 0;
	}

	public void informSecondLevelStatus(int userId) {
		chattingUserId = userId;
	}

	public void getCheckCode(String mobile) {
		HttpProtocol.httpAquireCheckcode(client, mobile);
	}

	public int register(String checkcode, String imsi, String mobile, int invitecode, double latitude,
			double longitude) {
		// httpRegister takes three more values before mobile; this registration passes null for
		// them.
		return HttpProtocol.httpRegister(client, checkcode, imsi, null, null, null, mobile, invitecode, latitude,
				longitude);
	}

	/**
	 * Sends every number of the phone book to the server, which answers with the users among them.
	 */
	public List<Profile> getFriends() {
		// Each number is followed by a comma, so two contacts give "A,B," and an empty or
		// unreadable phone book sends an empty string.
		StringBuilder numbers = new StringBuilder();
		Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				numbers.append(phones.getString(0)).append(",");
			}
			phones.close();
		}
		if (HttpProtocol.httpSendAllNumbers(client, numbers.toString(), "")) {
			return HttpProtocol.getmFriendProfiles();
		}
		return null;
	}

	public List<Request> getLatestRequests(double latitude, double longitude) {
		if (HttpProtocol.httpGetLatestRequests(client, latitude, longitude)) {
			return HttpProtocol.getmLatestRequests();
		}
		return null;
	}

	public List<Request> getPreviousRequests(int page, double latitude, double longitude) {
		if (HttpProtocol.httpGetPreviousRequests(client, page, latitude, longitude)) {
			return HttpProtocol.getmPreviousRequests();
		}
		return null;
	}

	public Request getRequestById(int requestId) {
		return HttpProtocol.httpGetRequestById(client, requestId);
	}

	/**
	 * One sync. The lists go to the adapters on the UI thread, which then refreshes the open
	 * screens; a new message from someone whose chat is not open raises the notification.
	 */
	public synchronized boolean syncAllData() {
		// synchronized, so a direct call and the loop never sync at once. The request carries
		// HttpProtocol's stored timestamp; on failure nothing is posted and firstSync stays set.
		if (!HttpProtocol.httpSyncAllData(HttpClientFactory.getLooPClient(), HttpProtocol.getmTimestamp())) {
			return false;
		}
		// each sync parses into new lists, so these stay as they are
		final ArrayList<Request> myRequests = HttpProtocol.getmMyRequestList();
		final ArrayList<Reply> myReplies = HttpProtocol.getUpdatedMyReplyList();
		final ArrayList<Reply> otherReplies = HttpProtocol.getUpdatedOtherReplyList();
		final ArrayList<ChatMessage> messages = HttpProtocol.getUpdatedMessageList();
		// Read once so every message in this pass is filtered against the same chat id.
		final int chatting = chattingUserId;
		// Captured before clearing so the main-thread code sees whether this was the first sync.
		final boolean first = firstSync;
		firstSync = false;

		final ArrayList<ChatMessage> newMessages = new ArrayList<ChatMessage>();
		for (ChatMessage m : messages) {
			// Example: with my id 3 and the chat with user 7 open, unread messages from users 3
			// and 7 are skipped and one from user 9 is kept.
			if (m.readed == ChatMessage.UNREADED && m.userid != SessionManager.userProfile.id && m.userid != chatting) {
				newMessages.add(m);
			}
		}
		// Looked up here on the sync thread, for the newest new message only, because it makes
		// network calls; a null result (request not found) also means no notification.
		final ReplyInfo replyInfo = newMessages.isEmpty() ? null : getReplyInfo(newMessages.get(newMessages.size() - 1));
		Log.e(TAG, "sync: " + messages.size() + " messages, " + newMessages.size() + " new");

		mHandler.post(new Runnable() {
			public void run() {
				MyRequestAdapter.addMyRequestList(myRequests);
				MyReplyAdapter.addMyReplyList(myReplies);
				FirstChatLevelReplyListAdapter.addGlobalOtherReplyList(otherReplies);
				// first is passed through; only when this call reports a change is the open chat's
				// list view refreshed below.
				boolean chatUpdated = SecondLevelChat.addChatMessageList(messages, first);
				// 未读标记
				for (ChatMessage m : newMessages) {
					// When addMessageNumHkint accepts the reply id, the hint goes on the request
					// list by request id; otherwise it goes on the reply list by reply id. Every
					// new message also marks its sender in the friends list.
					if (FirstChatLevelReplyListAdapter.addMessageNumHkint(m.repid)) {
						MyRequestAdapter.addMessageNumHint(m.reqid);
					} else {
						MyReplyAdapter.addMessageNumHint(m.repid);
					}
					MyFriendsAdapter.addMessageNumHint(m.userid);
				}

				// Each screen is refreshed only if SessionManager currently holds it; a screen
				// that is not held is skipped.
				MyBailin myBailin = SessionManager.getInstance().getMyBailinActivity();
				if (myBailin != null) {
					myBailin.updateMyRequestsView();
					myBailin.updateMyRepliesView();
					myBailin.updateMyFriendsView();
				}
				FirstLevelChat firstLevelChat = SessionManager.getInstance().getFirstLevelChatActivity();
				if (firstLevelChat != null) {
					firstLevelChat.updateOtherRepliesList();
				}
				SecondLevelChat secondLevelChat = SessionManager.getInstance().getSencondLevelChatActivity();
				if (secondLevelChat != null && chatUpdated) {
					secondLevelChat.updateChatMessageListView();
				}
				if (replyInfo != null) {
					// The notification shows the newest message and adds the count of all new
					// ones.
					notifyNewMessages(newMessages.get(newMessages.size() - 1), newMessages.size(), replyInfo);
				}
			}
		});
		return true;
	}

	/**
	 * What SecondLevelChat needs to open the thread of message m.
	 */
	private ReplyInfo getReplyInfo(ChatMessage m) {
		Request request = HttpProtocol.httpGetRequestById(HttpClientFactory.getLooPClient(), m.reqid);
		if (request == null) {
			return null;
		}
		Profile sender = HttpProtocol.getUserProfile(HttpClientFactory.getLooPClient(), m.userid);
		// A failed profile lookup leaves the head image URL null rather than dropping the
		// notification.
		return new ReplyInfo(m.repid, m.userid, sender == null ? null : sender.imgUrl, m.nickname, request.name,
				request.description, request.pay, request.timeleft, request.finishState, request.id);
	}

	/**
	 * 新消息通知: opens the chat of the newest message and clears the count.
	 */
	private void notifyNewMessages(ChatMessage last, int num, ReplyInfo replyInfo) {
		// Counts add up across syncs until clearMessageNum: 2 then 3 new messages show 5.
		messageNum += num;
		Intent intent = new Intent(mContext, SecondLevelChat.class);
		intent.putExtra("replyinfo", replyInfo);
		intent.putExtra("clearmessagenum", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the notification always opens the newest message's chat.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(mContext.getString(R.string.notification_flag))
				.setContentText(last.nickname + ": " + last.msg)
				.setNumber(messageNum)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id as clearNotification, so each notification replaces the last and
		// clearNotification removes it.
		nm.notify(R.string.notification_flag, notification);
		Util.notifySound(mContext);
	}
}
