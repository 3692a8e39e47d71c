package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyFriendsAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.util.List;

/**
 * "我的"标签页：我的求助、我的回复、我的好友三页，各有未读标记。
 * The sync loop fills the request and reply lists; the friends come from the phone's contacts.
 * Registered with SessionManager while it exists, so the loop and FirstLevelChat can refresh it.
 */
public class MyBailin extends Activity {

	private ViewFlipper viewpager;
	private MyRequestAdapter myRequestAdapter;
	private MyReplyAdapter myReplyAdapter;
	private MyFriendsAdapter myFriendsAdapter;
	private boolean gettingFriends = false;

	private final int GET_FRIENDS_COMPLETED = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bailin);

		// 三页放在viewpager里，点标题切换
		viewpager = (ViewFlipper) findViewById(R.id.viewpager);
		LayoutInflater inflater = getLayoutInflater();
		int[] pages = { R.layout.my_requests, R.layout.my_replies, R.layout.my_friends };
		int[] titles = { R.id.my_requests_tv, R.id.my_replies_tv, R.id.my_friends_tv };
		for (int i = 0; i < pages.length; i++) {
			viewpager.addView(inflater.inflate(pages[i], viewpager, false));
			final int page = i;
			findViewById(titles[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewpager.setDisplayedChild(page);
				}
			});
		}

		// 我的求助：打开求助的回复列表
		ListView myRequestsLV = (ListView) findViewById(R.id.my_requests_lv);
		myRequestAdapter = new MyRequestAdapter(this);
		myRequestsLV.setAdapter(myRequestAdapter);
		myRequestsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyBailin.this, FirstLevelChat.class);
				intent.putExtra(FirstLevelChat.CHOOSED_REQUEST, MyRequestAdapter.getMyRequest(position));
				startActivity(intent);
			}
		});

		// 我的回复：打开和求助者的聊天
		ListView myRepliesLV = (ListView) findViewById(R.id.my_replies_lv);
		myReplyAdapter = new MyReplyAdapter(this);
		myRepliesLV.setAdapter(myReplyAdapter);
		myRepliesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reply reply = MyReplyAdapter.getReply(position);
				// 求助在同步时已取回
				Request request = MyReplyAdapter.getRequestById(reply.reqid);
				if (request == null) {
					return;
				}
				reply.unreadmessagenum = 0;
				SecondLevelChat.addReplyInfo(new ReplyInfo(reply.id, reply.userid, reply.imgurl, reply.nickname,
						request.name, request.description, request.pay, request.timeleft, request.finishState, request.id));
				startActivity(new Intent(MyBailin.this, SecondLevelChat.class));
			}
		});

		// 我的好友：打开好友资料
		ListView myFriendsLV = (ListView) findViewById(R.id.my_friends_lv);
		myFriendsAdapter = new MyFriendsAdapter(this);
		myFriendsLV.setAdapter(myFriendsAdapter);
		myFriendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Profile profile = (Profile) myFriendsAdapter.getItem(position);
				MyFriendsAdapter.setMsgReaded(profile.id);
				Intent intent = new Intent(MyBailin.this, FriendDetail.class);
				intent.putExtra("profile", profile);
				startActivity(intent);
			}
		});

		View.OnClickListener registerListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBailin.this, Register.class));
			}
		};
		findViewById(R.id.my_requests_register).setOnClickListener(registerListener);
		findViewById(R.id.my_replies_register).setOnClickListener(registerListener);
		findViewById(R.id.my_friends_register).setOnClickListener(registerListener);

		SessionManager.getInstance().setMyBailinActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 没有手机号时提示注册
		int notRegistered = (SessionManager.mobile == null) ? View.VISIBLE : View.GONE;
		findViewById(R.id.my_requests_not_registered).setVisibility(notRegistered);
		findViewById(R.id.my_replies_not_registered).setVisibility(notRegistered);
		findViewById(R.id.my_friends_not_registered).setVisibility(notRegistered);
		if (SessionManager.isLogined && myFriendsAdapter.getCount() == 0 && !gettingFriends) {
			gettingFriends = true;
			new Thread() {
				@Override
				public void run() {
					try {
						Message msg = new Message();
						msg.what = GET_FRIENDS_COMPLETED;
						msg.obj = getFriends(getApplication());
						mHandler.sendMessage(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		updateMyRequestsView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SessionManager.getInstance().resetMyBailinActivity();
	}

	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_FRIENDS_COMPLETED) {
				gettingFriends = false;
				if (msg.obj != null) {
					MyFriendsAdapter.initFriendProfile((List<Profile>) msg.obj, MyBailin.this);
				}
				updateMyRequestsView();
			}
		}
	};

	/**
	 * Redraws the three lists with their unread marks and empty texts, after the lists changed.
	 */
	public void updateMyRequestsView() {
		myRequestAdapter.notifyDataSetChanged();
		myReplyAdapter.notifyDataSetChanged();
		myFriendsAdapter.notifyDataSetChanged();
		findViewById(R.id.mybailin_request_msg_hint).setVisibility(MyRequestAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
		findViewById(R.id.mybailin_reply_msg_hint).setVisibility(MyReplyAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
		findViewById(R.id.mybailin_friend_msg_hint).setVisibility(MyFriendsAdapter.hasUnreadMsg() ? View.VISIBLE : View.GONE);
		boolean logined = SessionManager.isLogined;
		findViewById(R.id.my_requests_empty_tv).setVisibility(logined && myRequestAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.my_replies_empty_tv).setVisibility(logined && myReplyAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.my_friends_empty_tv).setVisibility(logined && !gettingFriends && myFriendsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.my_friends_empty_pb).setVisibility(gettingFriends ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sends the numbers of the phone's contacts to addContacts.php and returns the registered
	 * users among them, or null when that fails. Makes network calls: not on the UI thread.
	 */
	public static List<Profile> getFriends(Context context) throws RemoteException {
		StringBuilder numbers = new StringBuilder();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				numbers.append(cursor.getString(0) + ",");
			}
			cursor.close();
		}
		return SessionManager.getInstance().getCmdService().sendAllNumbers(numbers.toString(), "");
	}
}
