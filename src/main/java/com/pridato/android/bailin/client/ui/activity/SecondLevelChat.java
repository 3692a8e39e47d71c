/*
 * Shows one two-party chat about a request: a header describing the request and the other user,
 * and the list of messages for one reply id. All chat state is static and outlives any instance:
 * messageLists holds the messages per reply id, replyInfo or tmpReplyInfo picks what to show, and
 * CURRENT_REPLY_ID records which is shown, with TMP_REPLY_ID meaning a pending reply that has no
 * id yet. Sending starts a worker thread that calls the command service (reply for a pending chat,
 * addMessage otherwise), and the result comes back through mMessenger to mHandler on the
 * activity's thread. Messages from elsewhere arrive through the public addChatMessageList and are
 * drawn by updateChatMessageListView.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.ChatMessageListAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.parcelableBeans.ChatMessage;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SecondLevelChat extends Activity {
	private static final String TAG = SecondLevelChat.class.getSimpleName();

	/**
	 * Set true in onCreate and false in onDestroy; public and static so other code can ask whether
	 * this screen is up.
	 */
	public static boolean IS_SENDLEVELCHAT_RUNNING = false;

	private TextView title; // of the chat room.

	private EditText messageContentET;

	private Button messageSendBtn;

	private Button backBtn;

	private TextView requestNameTV;

	private TextView requestDescriptionTV;

	private TextView requestExptimeTV;

	private TextView requestStateTV;

	private TextView leftTimeHintTV;

	private Button viewprovideBtn;

	private ListView chatMessagesLV;

	/**
	 * Codes for msg.what in mHandler; the SEND_* pair answers addMessage, the REPLY_* pair answers
	 * reply.
	 */
	private static final int SEND_MESSAGE_SUCCESSFULLY = 0;

	private static final int SEND_MESSAGE_FAILED = 1;

	private static final int REPLY_SUCCESSFULLY = 2;

	private static final int REPLY_FAILED = 3;

	private static final int UPDATE_MESSAGE_LIST = 4;

	/**
	 * Pending reply with no reply id yet; when non-null, onCreate shows it in place of replyInfo.
	 */
	private static ReplyInfo tmpReplyInfo = null;
	
	/**
	 * Chat that already has a reply id; addReplyInfo also copies its id into CURRENT_REPLY_ID, so
	 * it must not be given null.
	 */
	public static ReplyInfo replyInfo;

	// just meaning the replyId that is equal to 2nd level chat id, may be
	// tmpreplyid.
	private static HashMap<Integer, LinkedList<ChatMessage>> messageLists = new HashMap<Integer, LinkedList<ChatMessage>>();

	/**
	 * Appends each message to the list keyed by its repid, creating the list on first use. The
	 * current user's own messages are skipped unless isfirstmessage is true. Returns true if at
	 * least one message was stored, so an empty list gives false; e.g. two messages, one own, with
	 * isfirstmessage false, stores only the other and returns true.
	 */
	public static boolean addChatMessageList(ArrayList<ChatMessage> l,
			boolean isfirstmessage) {
		int llen = l.size();
		boolean result = false;
		if (llen > 0) {
			for (int i = 0; i < llen; i++) {
				ChatMessage m = l.get(i);
				// own messages are only taken when they are the first message
				if ((m.userid != SessionManager.userProfile.id) || isfirstmessage) {
					int repid = m.repid;
					if (messageLists.get(new Integer(repid)) == null) {
						// create new messages list.
						LinkedList<ChatMessage> tmp = new LinkedList<ChatMessage>();
						tmp.addLast(m);
						messageLists.put(new Integer(repid), tmp);
					} else {
						messageLists.get(new Integer(repid)).addLast(m);
					}
					result = true;
				}

			}

		}
		return result;
	}

	/**
	 * Same keying as the public overload but with no user filter; used for messages typed on this
	 * screen.
	 */
	private static void addChatMessageList(ChatMessage m) {
		int replyId = m.repid;
		if (messageLists.get(new Integer(replyId)) == null) {
			// create new messages list.
			LinkedList<ChatMessage> tmp = new LinkedList<ChatMessage>();
			tmp.addLast(m);
			messageLists.put(new Integer(replyId), tmp);
		} else {
			messageLists.get(new Integer(replyId)).addLast(m);
		}
	}

	/**
	 * Starts at -1 before any chat is shown; setMsgReaded acts only when it is above zero, so
	 * neither -1 nor TMP_REPLY_ID triggers status updates.
	 */
	public static int CURRENT_REPLY_ID = -1;

	public static int TMP_REPLY_ID = -2;

	/**
	 * Built with the activity, so it handles messages on that thread and may touch the views that
	 * the worker threads must not.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_MESSAGE_SUCCESSFULLY:
				messageContentET.setText("");
				break;
			case SEND_MESSAGE_FAILED:
				CustomToast.showMessage(SecondLevelChat.this.getApplication(),
						getString(R.string.send_message_failed));
				break;

			case REPLY_SUCCESSFULLY:
				// sendMessagePD is set only in the pending branch of the send click, which is the
				// only one that produces REPLY_* results.
				sendMessagePD.dismiss();

				messageContentET.setText("");
				// arg1 carries commitResult.repid, the id the service gave the new reply.
				int ret = msg.arg1;
				// the pending reply this send started with: onDestroy may have cleared the field
				ReplyInfo pending = (ReplyInfo) msg.obj;

				// The pending reply gets its new id, the typed message is stored under that id,
				// the reply becomes replyInfo, which also sets CURRENT_REPLY_ID, and showReplyInfo
				// swaps the screen from the pending header to the real chat.
				pending.setId(ret);
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm");
				String curdate = formatter.format(new Date());
				// Id -1 marks a locally made message; tempmsgcontent was written by the worker
				// thread before it called reply.
				ChatMessage m = new ChatMessage(-1, SessionManager.userProfile.id, ret, curdate, tempmsgcontent, "");				
				addChatMessageList(m);
				addReplyInfo(pending);
				showReplyInfo(ret);
				break;
			case REPLY_FAILED:
				sendMessagePD.dismiss();
				CustomToast.showMessage(SecondLevelChat.this.getApplication(),
						getString(R.string.reply_failed));
				break;
			// Stores tempmsgcontent as the user's message under the current reply id, without
			// redrawing the list.
			case UPDATE_MESSAGE_LIST:
				SimpleDateFormat formatter1 = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");
				String curdate1 = formatter1.format(new Date());
				ChatMessage m1 = new ChatMessage(-1, SessionManager.userProfile.id, CURRENT_REPLY_ID, curdate1, tempmsgcontent, "");
				addChatMessageList(m1);
				break;
			}

		}
	};

	/**
	 * Wraps mHandler so the worker threads can post results; Messenger.send can throw
	 * RemoteException, which those threads catch.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	public static void addReplyInfo(ReplyInfo ri) {
		replyInfo = ri;
		CURRENT_REPLY_ID = replyInfo.getId();
	}

	private String requestDescription;

	private ProgressDialog sendMessagePD;

	private ChatMessageListAdapter currentChatMessageListAdapter;

	/**
	 * Called before launch to open a pending reply instead of an existing chat.
	 */
	public static void setTmpReplyInfo(ReplyInfo ri) {
		tmpReplyInfo = ri;
	}

	/**
	 * Text of the last message sent while the chat was pending; written on the worker thread, read
	 * in mHandler.
	 */
	private String tempmsgcontent;

	/**
	 * Head image URL handed to the list adapter; when both reply infos are set, the pending one's
	 * wins.
	 */
	private String imgurl = ""; // tmp imgurl

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IS_SENDLEVELCHAT_RUNNING = true;
		SessionManager.getInstance().setSencondLevelChatActivity(this);

		setContentView(R.layout.chat_room);
		Intent i = getIntent();
		// With this extra set, the service is asked to clear its message count before anything is
		// shown.
		boolean clearmessagenum = i.getBooleanExtra("clearmessagenum", false);
		if (clearmessagenum) {
			try {
				SessionManager.getInstance().getCmdService().clearMessageNum();
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
		}

		// The reply info in the intent (a notification's) names the chat to open, over one left
		// by a chat still open; without it, the one set through addReplyInfo before launch is used.
		if (i.hasExtra("replyinfo")) {
			replyInfo = i.getParcelableExtra("replyinfo");
			tmpReplyInfo = null;
		}

		// Tells the service which user this screen is chatting with, the pending reply's user
		// first; onDestroy reports -1.
		if (replyInfo != null || tmpReplyInfo != null) {
			try {
				SessionManager.getInstance().getCmdService()
						.informSecondLevelStatus((tmpReplyInfo != null ? tmpReplyInfo : replyInfo).getUserid());
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		title = (TextView) findViewById(R.id.second_chat_title);

		// 这个部分要重新制定，确定用户是第一次申请的还是通过继续对话的。
		if (replyInfo != null) {
			imgurl = replyInfo.getHeadImgUrl();
		}
		if (tmpReplyInfo != null) {
			imgurl = tmpReplyInfo.getHeadImgUrl();
		}
		requestNameTV = (TextView) findViewById(R.id.reply_info_request_name);
		requestDescriptionTV = (TextView) findViewById(R.id.reply_info_request_description);
		requestExptimeTV = (TextView) findViewById(R.id.reply_info_request_exptime);
		requestStateTV = (TextView) findViewById(R.id.reply_info_request_state);
		leftTimeHintTV = (TextView) findViewById(R.id.reply_info_left_hint);

		chatMessagesLV = (ListView) findViewById(R.id.reply_messages);
		chatMessagesLV.setCacheColorHint(0);
		chatMessagesLV.setAlwaysDrawnWithCacheEnabled(true);
		chatMessagesLV.setDivider(new ColorDrawable(Color.TRANSPARENT));
		

		viewprovideBtn = (Button) findViewById(R.id.second_chat_view_provide);

		// At least one of the two reply infos must be set by now, since the else branch reads
		// replyInfo.
		if (tmpReplyInfo != null) {
			showTmpReplyInfo();
		} else {
			showReplyInfo(replyInfo.getId());
		}

		messageContentET = (EditText) findViewById(R.id.message_content);
		messageSendBtn = (Button) findViewById(R.id.message_send);

		messageSendBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final String messageContent = messageContentET.getText()
						.toString();
				// Text made only of spaces counts as empty: a toast is shown and nothing is sent.
				if (messageContent == null || messageContent.trim().length() == 0) {
					CustomToast.showMessage(SecondLevelChat.this
							.getApplication(),
							getString(R.string.message_cannot_be_empty));
				} else {
					// In an existing chat the message is shown at once and the input cleared
					// before the service call; for a pending reply a progress dialog is shown and
					// the input is cleared only on success, in mHandler.
					if (CURRENT_REPLY_ID != TMP_REPLY_ID) {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm");
						String curdate = formatter.format(new Date());
						ChatMessage m = new ChatMessage(-1,SessionManager.userProfile.id, CURRENT_REPLY_ID,curdate, messageContent, "");
						addChatMessageList(m);

						messageContentET.setText("");
						updateChatMessageListView();

					} else {
						sendMessagePD = CustomProgressDialog
								.showForCmdReply(SecondLevelChat.this);
					}
					// Read now, on the click, so the worker sends for the reply that was pending
					// then, even if onDestroy later clears the static field.
					final ReplyInfo pending = tmpReplyInfo;
					new Thread() {
						@Override
						public void run() {
							// Branches on CURRENT_REPLY_ID as the worker thread sees it when it
							// runs.
							if (CURRENT_REPLY_ID == TMP_REPLY_ID) {
								tempmsgcontent = messageContent;
								try {
									CommitResult commitResult = SessionManager
											.getInstance()
											.getCmdService()
											.reply(
													pending
															.getRequestId(),
													messageContent);
									Log.e(TAG, "reply userid: " + pending.getUserid());
									// A null result or any non-zero reason counts as failure.
									if (commitResult == null || commitResult.reason != 0) {
										Message m = new Message();
										m.what = REPLY_FAILED;
										mMessenger.send(m);
									} else {
										Message m = new Message();
										m.what = REPLY_SUCCESSFULLY;
										m.arg1 = commitResult.repid;
										m.obj = pending;
										mMessenger.send(m);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
									// Posts straight to mHandler, giving the same result as
									// sending REPLY_FAILED through mMessenger.
									mHandler.sendEmptyMessage(REPLY_FAILED);
								}
							} else {
								try {
									CommitResult result = SessionManager
											.getInstance().getCmdService()
											.addMessage(CURRENT_REPLY_ID, messageContent);
									// Same rule as for reply: null or a non-zero reason is a
									// failure; success only clears the input, as the message was
									// already shown.
									if (result == null || result.reason != 0) {
										Message m = new Message();
										m.what = SEND_MESSAGE_FAILED;
										mMessenger.send(m);
									} else {
										Message m = new Message();
										m.what = SEND_MESSAGE_SUCCESSFULLY;
										mMessenger.send(m);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(SEND_MESSAGE_FAILED);
								}
							}
						}
					}.start();
				}
			}
		});

		backBtn = (Button) this.findViewById(R.id.second_chat_btn_back);
		backBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SecondLevelChat.this.finish();
			}
		});

		requestDescriptionTV.setClickable(true);
		requestDescriptionTV.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Toggles on the shown text: showInfo first puts the full description, so the
				// first tap collapses it to the hint and the next expands it.
				if (requestDescriptionTV.getText().toString().equals(
						getString(R.string.click_to_expand))) {
					requestDescriptionTV.setText(requestDescription);
				} else {
					requestDescriptionTV
							.setText(getString(R.string.click_to_expand));
				}
			}
		});
	}

	/**
	 * Starts one thread per unread message of the current chat, asking the service to update its
	 * status by message id; the local readed field is not changed here.
	 */
	public void setMsgReaded() {

		if (CURRENT_REPLY_ID > 0) {
			LinkedList<ChatMessage> messages = messageLists
					.get(new Integer(CURRENT_REPLY_ID));
			if (messages != null && messages.size() > 0) {
				for (int i = 0; i < messages.size(); i++) {
					if (messages.get(i).readed == ChatMessage.UNREADED) {
						final ChatMessage message = messages.get(i);
						new Thread() {
							@Override
							public void run() {
								try {
									SessionManager.getInstance()
											.getCmdService()
											.updateMessageStatus(message.id);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}

						}.start();
					}
				}
			}
		}
	}

	// show by replyid
	private void showReplyInfo(int id) {
		// Shows the header of the static replyInfo whatever id is passed; if no list is stored for
		// the id, the list view keeps its previous adapter.
		CURRENT_REPLY_ID = id;
		showInfo(replyInfo);

		// List all the messages in this replyId.
		LinkedList<ChatMessage> messages = messageLists
				.get(new Integer(id));
		if (messages != null) {
			currentChatMessageListAdapter = new ChatMessageListAdapter(
					this.getApplication(), messages, imgurl);
			chatMessagesLV.setAdapter(currentChatMessageListAdapter);
		}
		chatMessagesLV.setVisibility(View.VISIBLE);
	}

	// the pending reply that has no reply id yet.
	private void showTmpReplyInfo() {
		// The list is hidden because a pending reply has no id to look up messages by.
		CURRENT_REPLY_ID = TMP_REPLY_ID;
		showInfo(tmpReplyInfo);
		chatMessagesLV.setVisibility(View.INVISIBLE);
	}

	/**
	 * The parameter hides the static field of the same name, so both the pending and the existing
	 * info go through here.
	 */
	private void showInfo(ReplyInfo replyInfo) {
		String username = replyInfo.getUsername();

		String requestname = replyInfo.getRequestName();
		requestDescription = replyInfo.getRequestDescription();
		int requestTimeLeft = replyInfo.getRequestTimeLeft();
		int requestFinishstate = replyInfo.getRequestFinishState();

		// Captured for the button: a user id above zero opens LookForOtherProvides for that user,
		// otherwise a toast explains it cannot.
		final int userid = replyInfo.getUserid();
		if (username == null || username.length() == 0) {
			username = getString(R.string.default_name);
		}
		title.setText(username);

		viewprovideBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				if (userid > 0) {
					Intent it = new Intent();
					it.setClass(SecondLevelChat.this,
							LookForOtherProvides.class);
					it.putExtra(LookForOtherProvides.USER_ID, userid);
					SecondLevelChat.this.startActivity(it);
				} else {
					CustomToast
							.showMessage(
									SecondLevelChat.this.getApplication(),
									getString(R.string.cannot_look_other_provides));
				}
			}
		});
		requestNameTV.setText(requestname);
		if (requestDescription == null || requestDescription.length() == 0) {
			requestDescription = getString(R.string.no_description);
		}
		requestDescriptionTV.setText(requestDescription);
		// A negative time left hides both time views and shows a state from the finish state: -1
		// is expired, above zero finished, and zero due_to_time.
		if (requestTimeLeft < 0) {
			requestExptimeTV.setVisibility(View.GONE);
			leftTimeHintTV.setVisibility(View.GONE);
			if (requestFinishstate == -1)
				requestStateTV.setText(R.string.expired);
			else if (requestFinishstate > 0)
				requestStateTV.setText(R.string.finished);
			else
				requestStateTV.setText(R.string.due_to_time);
			requestStateTV.setVisibility(View.VISIBLE);
		} else {
			requestExptimeTV.setVisibility(View.VISIBLE);
			leftTimeHintTV.setVisibility(View.VISIBLE);
			// With time left, finish state zero means still open, so the state is hidden; any
			// other state is shown and the time views are hidden, though their text is still set
			// below.
			if (requestFinishstate == 0) {
				requestStateTV.setVisibility(View.GONE);

			} else {
				if (requestFinishstate == -1)
					requestStateTV.setText(R.string.expired);
				else if (requestFinishstate > 0)
					requestStateTV.setText(R.string.finished);

				requestStateTV.setVisibility(View.VISIBLE);
				requestExptimeTV.setVisibility(View.GONE);
				leftTimeHintTV.setVisibility(View.GONE);
			}

			// Time left is counted in hours and only the larger unit is shown: 50 gives day 2,
			// hour 2, shown as 2 days; 5 gives 5 hours; 0 gives the lesshours text.
			int day = requestTimeLeft / 24;
			int hour = requestTimeLeft - day * 24;
			String tmp = "";
			if (day != 0) {
				tmp += day;
				tmp += (String) getResources().getText(R.string.day);
				requestExptimeTV.setText(tmp);
			} else if (hour != 0) {
				tmp += hour;
				tmp += (String) getResources().getText(R.string.hour);
				requestExptimeTV.setText(tmp);
			} else {
				requestExptimeTV.setText(getString(R.string.lesshours));
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the running flag and the session's reference and tells the service no chat is
		// open.
		IS_SENDLEVELCHAT_RUNNING = false;
		SessionManager.getInstance().resetSecondLevelChatActivity();
		try {
			SessionManager.getInstance().getCmdService()
					.informSecondLevelStatus(-1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Cleared so that no later launch shows this chat; kept when the screen is only built
		// again (turned), as the new one shows the same chat. messageLists is kept across
		// instances.
		if (isFinishing()) {
			tmpReplyInfo = null;
			replyInfo = null;
		}
	}

	/**
	 * Does nothing while the chat is pending; otherwise marks messages read and rebuilds the
	 * adapter from the stored list for the current id.
	 */
	public void updateChatMessageListView() {
		if (CURRENT_REPLY_ID != TMP_REPLY_ID) {
			setMsgReaded();
			LinkedList<ChatMessage> messages = messageLists
					.get(new Integer(CURRENT_REPLY_ID));
			currentChatMessageListAdapter = new ChatMessageListAdapter(this
					.getApplication(), messages, imgurl);
			chatMessagesLV.setAdapter(currentChatMessageListAdapter);
			chatMessagesLV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs every time the screen returns, so notifications are cleared and unread messages
			// reported again on each resume.
			SessionManager.getInstance().getCmdService().clearNotification();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		setMsgReaded();

		// MobclickAgent calls are paired here and in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
