/*
 * A ViewFlipper holds the requests, replies and friends pages, and three title views switch
 * between them. The request and reply lists read their adapters' static data. The update methods
 * refresh each page's list, its register prompt, its empty text and its unread mark, and they are
 * public, so SessionManager callers can run them while this activity is registered. Friends and
 * unbuffered requests are fetched on worker threads. The results come back as messages through
 * mMessenger to mHandler on the main thread. Rows open FirstLevelChat, SecondLevelChat or
 * FriendDetail.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Reply;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;
import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.List;

/**
 * 我的百邻: three pages, my requests, my replies and my friends, each with its mark of unread
 * messages. The sync loop fills the first two; the friends come from the phone book when their
 * page is first shown. Registered with SessionManager from onCreate to onDestroy, so the sync and
 * FirstLevelChat can refresh it while it is behind another screen.
 */
public class MyBailin extends Activity {
	private static final String TAG = MyBailin.class.getSimpleName();

	private final int GET_FRIENDS_COMPLETED = 0;
	private final int GET_REQUEST_COMPLETED = 1;

	/**
	 * The page constants match the child indices in the order the three pages are added to the
	 * flipper in onCreate.
	 */
	private static final int REQUESTS_PAGE = 0;
	private static final int REPLIES_PAGE = 1;
	private static final int FRIENDS_PAGE = 2;

	private ViewFlipper viewFlipper;
	private MyRequestAdapter myRequestAdapter;
	private MyReplyAdapter myReplyAdapter;
	private MyFriendsAdapter myFriendsAdapter;

	/**
	 * Stays true from the start of a friends fetch until its completed message. While it is true
	 * the friends page reports a count of -1, so its empty text stays hidden.
	 */
	private boolean gettingFriends = false;
	private List<Profile> friends;
	/**
	 * Written by openReply's worker thread and read by the handler once GET_REQUEST_COMPLETED
	 * arrives.
	 */
	private Reply openingReply;		// 正在打开的回复
	private Request openingRequest;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_FRIENDS_COMPLETED:
				gettingFriends = false;
				findViewById(R.id.my_friends_empty_pb).setVisibility(View.GONE);
				// A null result leaves the adapter's data as it was, but the page and its mark are
				// refreshed anyway.
				if (friends != null) {
					MyFriendsAdapter.initFriendProfile(friends, MyBailin.this);
				}
				updateMyFriendsView();
				break;
			case GET_REQUEST_COMPLETED:
				// When the server returns no request, no chat opens.
				if (openingRequest != null) {
					openChat(openingReply, openingRequest);
				}
				break;
			default:
				break;
			}
		}
	};

	private Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bailin);
		// Registered here and reset in onDestroy, so outside callers reach this activity only
		// while it exists.
		SessionManager.getInstance().setMyBailinActivity(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewpager);
		LayoutInflater inflater = getLayoutInflater();
		viewFlipper.addView(inflater.inflate(R.layout.my_requests, viewFlipper, false));
		viewFlipper.addView(inflater.inflate(R.layout.my_replies, viewFlipper, false));
		viewFlipper.addView(inflater.inflate(R.layout.my_friends, viewFlipper, false));
		findViewById(R.id.my_requests_tv).setOnClickListener(new PageListener(REQUESTS_PAGE));
		findViewById(R.id.my_replies_tv).setOnClickListener(new PageListener(REPLIES_PAGE));
		findViewById(R.id.my_friends_tv).setOnClickListener(new PageListener(FRIENDS_PAGE));

		// One listener is shared by the register prompt on all three pages.
		View.OnClickListener registerListener = new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MyBailin.this, Register.class));
			}
		};
		findViewById(R.id.my_requests_register).setOnClickListener(registerListener);
		findViewById(R.id.my_replies_register).setOnClickListener(registerListener);
		findViewById(R.id.my_friends_register).setOnClickListener(registerListener);

		myRequestAdapter = new MyRequestAdapter(this);
		ListView myRequestsLV = (ListView) findViewById(R.id.my_requests_lv);
		myRequestsLV.setAdapter(myRequestAdapter);
		myRequestsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyBailin.this, FirstLevelChat.class);
				intent.putExtra(FirstLevelChat.CHOOSED_REQUEST, MyRequestAdapter.getMyRequest(position));
				startActivity(intent);
			}
		});

		myReplyAdapter = new MyReplyAdapter(this);
		ListView myRepliesLV = (ListView) findViewById(R.id.my_replies_lv);
		myRepliesLV.setAdapter(myReplyAdapter);
		myRepliesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openReply(MyReplyAdapter.getReply(position));
			}
		});

		myFriendsAdapter = new MyFriendsAdapter(this);
		ListView myFriendsLV = (ListView) findViewById(R.id.my_friends_lv);
		myFriendsLV.setAdapter(myFriendsAdapter);
		myFriendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The friend's messages are marked read and the page is refreshed before the
				// detail opens, so the unread mark is already right on return.
				Profile friend = (Profile) myFriendsAdapter.getItem(position);
				MyFriendsAdapter.setMsgReaded(friend.id);
				updateMyFriendsView();
				Intent intent = new Intent(MyBailin.this, FriendDetail.class);
				intent.putExtra("profile", friend);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// All three pages are refreshed on return, since their data and unread counts may have
		// changed while another screen was in front.
		updateMyRequestsView();
		updateMyRepliesView();
		updateMyFriendsView();
		// If the friends page was showing, the fetch is tried again; getFriends returns at once
		// when a fetch is running or friends are already loaded.
		if (viewFlipper.getDisplayedChild() == FRIENDS_PAGE) {
			getFriends();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SessionManager.getInstance().resetMyBailinActivity();
	}

	public void updateMyRequestsView() {
		myRequestAdapter.notifyDataSetChanged();
		updatePage(R.id.my_requests_not_registered, R.id.my_requests_empty_tv, myRequestAdapter.getCount());
		findViewById(R.id.mybailin_request_msg_hint).setVisibility(MyRequestAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
	}

	public void updateMyRepliesView() {
		myReplyAdapter.notifyDataSetChanged();
		updatePage(R.id.my_replies_not_registered, R.id.my_replies_empty_tv, myReplyAdapter.getCount());
		findViewById(R.id.mybailin_reply_msg_hint).setVisibility(MyReplyAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
	}

	public void updateMyFriendsView() {
		myFriendsAdapter.notifyDataSetChanged();
		// Passing -1 during a fetch never matches 0, so the empty text cannot appear while the
		// spinner shows.
		updatePage(R.id.my_friends_not_registered, R.id.my_friends_empty_tv, gettingFriends ? -1 : myFriendsAdapter.getCount());
		findViewById(R.id.mybailin_friend_msg_hint).setVisibility(MyFriendsAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Without a mobile number a page asks to register; an empty list (count 0) shows its empty text.
	 */
	private void updatePage(int notRegisteredId, int emptyId, int count) {
		// A saved mobile counts as registered even before login finishes. In that case the prompt
		// is hidden, and the empty text follows the count.
		boolean registered = SessionManager.isLogined || SessionManager.mobile != null;
		findViewById(notRegisteredId).setVisibility(registered ? View.GONE : View.VISIBLE);
		findViewById(emptyId).setVisibility(registered && count == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 从通讯录获取好友, once, after login.
	 */
	private void getFriends() {
		// Returns when the user is not logged in, a fetch is running or the list already has
		// items. An empty result therefore leaves the way open for a retry the next time the page
		// is shown.
		if (!SessionManager.isLogined || gettingFriends || myFriendsAdapter.getCount() > 0) {
			return;
		}
		gettingFriends = true;
		findViewById(R.id.my_friends_empty_pb).setVisibility(View.VISIBLE);
		updateMyFriendsView();
		new Thread() {
			public void run() {
				try {
					friends = SessionManager.getInstance().getCmdService().getFriends();
					Message msg = new Message();
					msg.what = GET_FRIENDS_COMPLETED;
					mMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Opens the chat of my reply; its request comes from the buffer, or else from the server.
	 */
	private void openReply(final Reply reply) {
		// The reply's request is looked up in the buffer by reqid first, and the network is used
		// only when the buffer has no match.
		Request request = MyReplyAdapter.getRequestById(reply.reqid);
		if (request != null) {
			openChat(reply, request);
			return;
		}
		new Thread() {
			public void run() {
				try {
					// The reply is stored before the blocking call, so the handler has both values
					// when the message arrives.
					openingReply = reply;
					openingRequest = SessionManager.getInstance().getCmdService().getRequestById(reply.reqid);
					Message msg = new Message();
					msg.what = GET_REQUEST_COMPLETED;
					mMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void openChat(Reply reply, Request request) {
		Log.e(TAG, "openChat: " + reply.id);
		MyReplyAdapter.addRequestToBuff(request);
		// The unread count is cleared on the reply itself, so the list and its mark show it as
		// read at the next refresh.
		reply.unreadmessagenum = 0;
		// The chat data joins the two sources: the id, image and nickname come from the reply; the
		// poster's id, name, description, pay, time, state and id come from the request.
		ReplyInfo replyInfo = new ReplyInfo(reply.id, request.userid, reply.imgurl, reply.nickname, request.name,
				request.description, request.pay, request.timeleft, request.finishState, request.id);
		SecondLevelChat.addReplyInfo(replyInfo);
		startActivity(new Intent(this, SecondLevelChat.class));
	}

	/**
	 * Shows its page in the flipper. Opening the friends page also starts the friends fetch, which
	 * the guards in getFriends may skip.
	 */
	private class PageListener implements View.OnClickListener {
		private int page;

		PageListener(int page) {
			this.page = page;
		}

		public void onClick(View v) {
			viewFlipper.setDisplayedChild(page);
			if (page == FRIENDS_PAGE) {
				getFriends();
			}
		}
	}

	/**
	 * Back goes to the home screen, as in the other tabs.
	 */
	@Override
	public void onBackPressed() {
		// The activity is not finished, so the tab keeps its pages when the app comes back.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
