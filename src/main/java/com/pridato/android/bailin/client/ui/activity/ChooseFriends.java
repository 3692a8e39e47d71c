/*
 * onCreate reads the request fields from the Intent and fetches the friends on a worker thread.
 * GET_FRIENDS_COMPLETED then fills FriendChooseListAdapter or shows the empty text. A tap on a row
 * flips that row's flag in the adapter's choosed array. Send builds a string of the ticked friends
 * from those flags and posts the consult on a second thread. The handler ends the screen on either
 * outcome, and only success sets a result code for the caller.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.FriendChooseListAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Profile;

import java.util.List;

/**
 * 选择好友: ConfirmPost's request goes to the friends ticked here (all are ticked at first). The
 * result is ChooseProvider.SUCCESS_RESULT_CODE once it is sent.
 */
public class ChooseFriends extends Activity {
	private static final String TAG = ChooseFriends.class.getSimpleName();

	/**
	 * Message codes that the worker threads post to mHandler through mMessenger.
	 */
	private final int GET_FRIENDS_COMPLETED = 0;
	private final int POST_CONSULT_SUCCESSFULLY = 1;
	private final int POST_CONSULT_FAILED = 2;

	private ListView friendList;
	private FriendChooseListAdapter friendListAdapter;
	private List<Profile> friends;

	/**
	 * The request's fields, taken from the Intent and passed unchanged to postConsult.
	 */
	private String reqName;
	private String reqPay;
	private int reqTime;
	private String reqDescription;
	private int show;

	/**
	 * Each dialog is shown on the main thread before its worker starts, and dismissed in the
	 * handler when that worker's message arrives.
	 */
	private ProgressDialog getFriendsPD;
	private ProgressDialog postConsultPD;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_FRIENDS_COMPLETED:
				getFriendsPD.dismiss();
				// With a null or empty list the adapter is left as it was and the empty text shows
				// instead.
				if (friends != null && friends.size() > 0) {
					friendListAdapter.initFriendProfile(friends, ChooseFriends.this);
					friendListAdapter.notifyDataSetChanged();
				} else {
					findViewById(R.id.provider_liset_empty).setVisibility(View.VISIBLE);
				}
				break;
			case POST_CONSULT_SUCCESSFULLY:
				postConsultPD.dismiss();
				CustomToast.showMessage(getApplication(), getString(R.string.post_consult_successfully));
				// The caller recognises a sent consult by this result code.
				setResult(ChooseProvider.SUCCESS_RESULT_CODE);
				finish();
				break;
			case POST_CONSULT_FAILED:
				postConsultPD.dismiss();
				CustomToast.showMessage(getApplication(), SessionManager.errorMessages.getErrMsg(msg.arg1));
				// After a failure the screen closes without setting a result, so the caller does
				// not get SUCCESS_RESULT_CODE.
				finish();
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
		// 与选择商家同一个界面
		setContentView(R.layout.choose_provider);
		((TextView) findViewById(R.id.title)).setText(R.string.send_friend_consult);
		((TextView) findViewById(R.id.provider_liset_empty)).setText(R.string.you_has_no_friends);

		Intent intent = getIntent();
		reqName = intent.getStringExtra("reqName");
		// The pay extra is an int turned into text: 30 becomes "30", and a missing extra gives
		// "0".
		reqPay = "" + intent.getIntExtra("reqPay", 0);
		// A missing time extra defaults to 72.
		reqTime = intent.getIntExtra("reqTime", 72);
		reqDescription = intent.getStringExtra("reqDescription");
		show = intent.getIntExtra("show", 0);

		friendListAdapter = new FriendChooseListAdapter(this);
		friendList = (ListView) findViewById(R.id.provider_list);
		friendList.setAdapter(friendListAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The flag array is what the send reads; the checkbox only mirrors it on screen.
				friendListAdapter.choosed[position] = !friendListAdapter.choosed[position];
				((CheckBox) view.findViewById(R.id.friends_ckbx)).setChecked(friendListAdapter.choosed[position]);
			}
		});

		getFriendsPD = CustomProgressDialog.showForGetFriends(this);
		new Thread() {
			public void run() {
				try {
					friends = SessionManager.getInstance().getCmdService().getFriends();
					Message message = new Message();
					message.what = GET_FRIENDS_COMPLETED;
					mMessenger.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();

		findViewById(R.id.choose_provider_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button sendBtn = (Button) findViewById(R.id.advanced_post_request);
		sendBtn.setText(R.string.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 每个选中的好友: "id<->mobile,"
				StringBuilder sBuilder = new StringBuilder();
				List<Profile> list = friendListAdapter.getFriendsList();
				// The list and the choosed array share indices. Ticked friends with ids 5 and 9
				// and mobiles m5 and m9 give "5<->m5,9<->m9,", trailing comma included. If no
				// friend is ticked, an empty string is sent.
				for (int i = 0; i < list.size(); i++) {
					if (friendListAdapter.choosed[i]) {
						sBuilder.append(list.get(i).id + "<->" + list.get(i).mobile + ",");
					}
				}
				final String phones = sBuilder.toString();
				Log.e(TAG, "friends: " + phones);

				postConsultPD = CustomProgressDialog.showForCstSend(ChooseFriends.this);
				new Thread() {
					public void run() {
						try {
							CommitResult result = SessionManager.getInstance().getCmdService().postConsult(reqName,
									reqPay, reqTime, reqDescription, SessionManager.current_latitude_d,
									SessionManager.current_longitude_d, show, phones);
							Message message = new Message();
							// A reason of 0 counts as sent. Any other reason travels in arg1, and
							// the handler turns it into text through SessionManager.errorMessages.
							if (result.reason == 0) {
								message.what = POST_CONSULT_SUCCESSFULLY;
							} else {
								message.what = POST_CONSULT_FAILED;
								message.arg1 = result.reason;
							}
							mMessenger.send(message);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
