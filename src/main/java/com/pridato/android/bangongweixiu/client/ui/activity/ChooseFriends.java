package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.FriendChooseListAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;

import java.util.List;

/**
 * 选择好友：把咨询发给选中的好友（postshare.php）。
 * Started for a result by ConfirmPost with the request's extras; a sent consult gives result 2.
 */
public class ChooseFriends extends Activity {

	private FriendChooseListAdapter friendChooseListAdapter;
	private ProgressDialog getFriendsPD;
	private ProgressDialog postConsultPD;

	private String reqName;
	private String reqPay;
	private int reqTime;
	private String reqDescription;
	private int show;

	private final int GET_FRIENDS_COMPLETED = 0;
	private final int POST_CONSULT_SUCCESSFULLY = 1;
	private final int POST_CONSULT_FAILED = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_provider);
		((TextView) findViewById(R.id.title)).setText(R.string.send_friend_consult);

		Intent intent = getIntent();
		reqName = intent.getStringExtra(ChooseProvider.NameTAG);
		reqPay = intent.getIntExtra(ChooseProvider.PayTAG, 0) + "";
		reqTime = intent.getIntExtra(ChooseProvider.TimeTAG, 72);
		reqDescription = intent.getStringExtra(ChooseProvider.DescriptionTAG);
		show = intent.getIntExtra("show", 0);

		ListView friendList = (ListView) findViewById(R.id.provider_list);
		friendChooseListAdapter = new FriendChooseListAdapter(this);
		friendList.setAdapter(friendChooseListAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				friendChooseListAdapter.choosed[position] = !friendChooseListAdapter.choosed[position];
				friendChooseListAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.choose_provider_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button postBtn = (Button) findViewById(R.id.advanced_post_request);
		postBtn.setText(R.string.send_friend_consult);
		postBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 好友格式：id<->手机号，以逗号分隔
				StringBuilder friends = new StringBuilder();
				List<Profile> friendsList = friendChooseListAdapter.getFriendsList();
				for (int i = 0; i < friendsList.size(); i++) {
					if (friendChooseListAdapter.choosed[i]) {
						friends.append(friendsList.get(i).id + "<->" + friendsList.get(i).mobile + ",");
					}
				}
				final String phoneNumbers = friends.toString();
				postConsultPD = CustomProgressDialog.showForCstSend(ChooseFriends.this);
				new Thread() {
					@Override
					public void run() {
						try {
							CommitResult result = SessionManager.getInstance().getCmdService().postConsult(reqName, reqPay, reqTime,
									reqDescription, SessionManager.current_latitude_d, SessionManager.current_longitude_d, show, phoneNumbers);
							Message msg = new Message();
							msg.what = (result.reason == 0) ? POST_CONSULT_SUCCESSFULLY : POST_CONSULT_FAILED;
							msg.arg1 = result.reason;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});

		getFriendsPD = CustomProgressDialog.showForGetFriends(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					msg.what = GET_FRIENDS_COMPLETED;
					msg.obj = MyBailin.getFriends(getApplication());
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_FRIENDS_COMPLETED:
				getFriendsPD.dismiss();
				if (msg.obj != null) {
					friendChooseListAdapter.initFriendProfile((List<Profile>) msg.obj, ChooseFriends.this);
					friendChooseListAdapter.notifyDataSetChanged();
				}
				if (friendChooseListAdapter.getCount() == 0) {
					TextView emptyView = (TextView) findViewById(R.id.provider_liset_empty);
					emptyView.setText(R.string.you_has_no_friends);
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			case POST_CONSULT_SUCCESSFULLY:
				postConsultPD.dismiss();
				CustomToast.showMessage(getApplication(), getString(R.string.post_successfully));
				setResult(ChooseProvider.SUCCESS_RESULT_CODE);
				finish();
				break;
			case POST_CONSULT_FAILED:
				postConsultPD.dismiss();
				CustomToast.showMessage(getApplication(), SessionManager.errorMessages.getErrMsg(msg.arg1));
				finish();
				break;
			}
		}
	};
}
