/*
 * Detail screen for one of the user's own requests: it shows the request's text and its remaining
 * time or state, lists the replies other users sent to it, and lets the user mark it finished.
 * onCreate reads the Request parcelable, renders it with showRequestInfo, and builds the reply
 * adapter keyed by the request id. Tapping a reply marks it read here and in MyRequestAdapter,
 * refreshes MyBailin if it is registered, stores a ReplyInfo in SecondLevelChat's static store and
 * opens SecondLevelChat. While resumed, the activity is registered with SessionManager and the
 * static isrunning flag is true, so other code can find it and call updateOtherRepliesList. The
 * finish button runs requestFinish on a worker thread and reports back through mMessenger to
 * mHandler.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.FirstChatLevelReplyListAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Reply;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;
import com.pridato.android.bailin.parcelableBeans.Request;

/**
 * 为请求求助者发布的request,求助者点击查看的详细界面(to ask for help user see other replies)
 */
public class FirstLevelChat extends Activity {
	
	/**
	 * Intent extra key for the Request parcelable; callers must supply it, because onCreate reads
	 * currentRequest's fields without a null check.
	 */
	public static final String CHOOSED_REQUEST = "choosed_request";
	
	public static final String CHOOSED_REPLY = "choosed_reply";
	
	/**
	 * Static, so it is shared across instances: set in onCreate and onResume, cleared in onPause
	 * and onDestroy.
	 */
	public static boolean isrunning=false;
	
	private static final String TAG = FirstLevelChat.class.getSimpleName();
	
	/**当前回复详细的请求*/
	private Request currentRequest = null;
	
	/**
	 * Shown by the finish listener and dismissed by mHandler on both outcomes.
	 */
	private ProgressDialog mFinishItPD;
	
	/**某一个具体请求的其它人的回复listview*/
	private ListView mOtherReplyListView;
	
	private Button mBtnFinishIt = null;
	
	private Button mBtnBack = null;
	
	private FirstChatLevelReplyListAdapter adapter;
	
	private final int FINISH_REQUEST_SUCCESSFULLY = 0;
	
	private final int FINISH_REQUEST_FAILED = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_level_chat);
		
		isrunning = true;
		// Registers this instance so session code can reach it; onResume repeats the registration
		// after onPause clears it.
		SessionManager.getInstance().setFirstLevelChatActivity(this);
		
		Intent data = getIntent();
		currentRequest = data.getParcelableExtra(CHOOSED_REQUEST);
		showRequestInfo();
		
		// bind finish button to listener
		mBtnFinishIt = (Button) findViewById(R.id.btn_finish);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnFinishIt.setOnClickListener(mFinishItListener);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// The finish button is hidden once the request has any non-zero finishState or no time
		// left; a timeleft of exactly 0 also hides it.
		if (currentRequest.finishState != 0 || currentRequest.timeleft <= 0) {
			mBtnFinishIt.setVisibility(View.GONE);
		} else {
			mBtnFinishIt.setVisibility(View.VISIBLE);
		}
		
		mOtherReplyListView = (ListView) findViewById(R.id.other_replies_lv);
		// The adapter loads only the replies whose request id matches this request.
		adapter = new FirstChatLevelReplyListAdapter(getApplication(), currentRequest.id ); //of this activity, current request's id is badly importent
		mOtherReplyListView.setAdapter(adapter);
		
		mOtherReplyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Reply reply = adapter.getSingleRequestOtherReply(position);
				int replyId = reply.id;
				// The read flag is cleared in this list and, through reply.reqid, in the
				// MyRequestAdapter list, so both screens stop showing it as unread.
				adapter.setMsgReaded(replyId);
				adapter.notifyDataSetChanged();
				//也要把myrequests中对应的线程readed标记设为0，这就需要在adpater中为每个请求的多方回复做一下flag
				MyRequestAdapter.setMsgReaded(reply.reqid);
				MyBailin mb = SessionManager.getInstance().getMyBailinActivity();
				// MyBailin is null when that activity is not registered with the session, and then
				// its refresh is skipped.
				if(mb != null){
					mb.updateMyRequestsView();
				}
				//转到第二层对话界面
				String headImgUrl =reply.imgurl;
				String username = reply.nickname;
				// A null or blank nickname falls back to the default display name.
				if (username == null||username.trim().length()==0) {
					username = getString(R.string.default_name);
				}		
				// Combines the tapped reply's id, user, avatar and name with this request's name,
				// description, pay, time left and state; the final argument is 0.
				ReplyInfo replyInfo = new ReplyInfo(replyId, reply.userid, headImgUrl,username, 
						currentRequest.name, currentRequest.description, currentRequest.pay, currentRequest.timeleft, currentRequest.finishState, 0);
				Log.e(TAG , "firstlevelchat " + headImgUrl);
				// SecondLevelChat receives the reply through its static store instead of Intent
				// extras, so the store must be filled before the activity starts.
				SecondLevelChat.addReplyInfo(replyInfo); 
				Intent intent = new Intent();
				intent.setClass(FirstLevelChat.this,SecondLevelChat.class);
				startActivity(intent);

			}
		});
		
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Clears pending notifications through the remote service; a RemoteException is only
			// logged and does not stop resuming.
			SessionManager.getInstance().getCmdService().clearNotification();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		isrunning = true;
		SessionManager.getInstance().setFirstLevelChatActivity(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isrunning = false;
		// Unregistering while paused keeps session code from calling list updates into this
		// activity when it is not in the foreground.
		SessionManager.getInstance().resetFirstLevelChatActivity();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isrunning = false;
	}
	
	/**
	 * show the details of this single request in first layer
	 */
	private void showRequestInfo() {
		if (currentRequest != null) {
			ImageView headImgView = (ImageView) findViewById(R.id.headImgView);
			TextView myNameView = (TextView) findViewById(R.id.displayName);
			TextView title = (TextView) findViewById(R.id.title);
			TextView description = (TextView) findViewById(R.id.description);
			TextView exptime = (TextView) findViewById(R.id.exptime);
			TextView requestLabel=(TextView)findViewById(R.id.requestLabel);
			TextView stateLabel=(TextView)findViewById(R.id.state);
			// The header shows the signed-in user's own profile, since the request being shown
			// belongs to them.
			String nickName = SessionManager.userProfile.name;
			if (nickName == null || nickName.length() == 0) {
				myNameView.setText(R.string.default_name);
			} else {
				myNameView.setText(nickName);
			}
			String imgUrl = SessionManager.userProfile.imgUrl;
			// Only a null avatar URL falls back to the default; an empty string is passed to the
			// downloader as is.
			if (imgUrl == null) {
				imgUrl = getString(R.string.default_url);
			}
			SessionManager.imageDownloader.download(imgUrl, headImgView);
			requestLabel.setText(R.string.yourRequest);

			title.setText(currentRequest.name);
			description.setText(currentRequest.description);

			int timeleft = currentRequest.timeleft;
			// A negative time left hides the time and labels the state: finishState -1 shows
			// expired, a positive value shows finished, and 0 shows the due-to-time text.
			if (timeleft < 0){
				exptime.setVisibility(View.GONE);
				if(currentRequest.finishState == -1)
					stateLabel.setText(R.string.expired);
				else if(currentRequest.finishState > 0)
					stateLabel.setText(R.string.finished);				
				else
					stateLabel.setText(R.string.due_to_time);
				stateLabel.setVisibility(View.VISIBLE);
			}

			else {
				
				exptime.setVisibility(View.VISIBLE);
				// With time left, state 0 hides the label; any other state shows it and hides the
				// time, though the time text is still computed below.
				if(currentRequest.finishState == 0){
					stateLabel.setVisibility(View.GONE);
				}else{
					if(currentRequest.finishState == -1)
						stateLabel.setText(R.string.expired);
					else if(currentRequest.finishState > 0)
						stateLabel.setText(R.string.finished);				
					stateLabel.setVisibility(View.VISIBLE);
					exptime.setVisibility(View.GONE);
				}
				
				// timeleft is split into whole days and leftover hours, and only the larger unit
				// is shown: 50 gives "2" plus the day text, 5 gives "5" plus the hour text, and 0
				// gives the less-than-an-hour text.
				int day = timeleft / 24;
				String strExpTime = "";
				int hours = timeleft - day * 24;
				if (day != 0) {
					strExpTime += day;
					strExpTime += (String)getResources().getText(R.string.day);
					exptime.setText(strExpTime);
				}
				else if (hours != 0) {
					strExpTime += hours;
					strExpTime += (String)getResources().getText(R.string.hour);
					exptime.setText(strExpTime);
				}
				else
				{
					exptime.setText(getString(R.string.lesshours));
				}
			}
		}
	}
	
	/**
	 * Builds the adapter again, so replies added to the global list since show up. Callers must be
	 * on the main thread.
	 */
	public void updateOtherRepliesList(){
		adapter = new FirstChatLevelReplyListAdapter(getApplication(), currentRequest.id);
		mOtherReplyListView.setAdapter(adapter);
	}
	
	/**
	 * for removing the current request
	 */
	Handler mHandler = new Handler() {

		@Override

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FINISH_REQUEST_SUCCESSFULLY:
				mFinishItPD.dismiss();
				CustomToast.showMessage(getApplication(),
						getString(R.string.finish_request_successfully));
				mBtnFinishIt.setVisibility(View.GONE);
				// Marks the request as finished locally, so the redraw shows the expired label and
				// hides the remaining time; MyBailin's list holds its own copy of it.
				currentRequest.finishState = -1;
				// Also marks the request finished in MyRequestAdapter's list, so the overview
				// screen matches this one.
				MyRequestAdapter.setRequestFinished(currentRequest.id);
				showRequestInfo();
				break;
			case FINISH_REQUEST_FAILED:
				mFinishItPD.dismiss();
				CustomToast.showMessage(getApplication(),
						getString(R.string.finish_request_failed));
				break;
			}
		};
	};
	
	/**
	 * Lets the worker thread deliver its result to mHandler on the main thread, where dialogs and
	 * views may be changed.
	 */
	Messenger mMessenger = new Messenger(mHandler);

	/**
	 * listener for finishing a request
	 */
	private View.OnClickListener mFinishItListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != currentRequest) {
				// The dialog is created before the thread starts, so mHandler always finds it set
				// when it dismisses it.
				mFinishItPD = CustomProgressDialog.showForCmdFinishIt(FirstLevelChat.this);

				new Thread() {
					@Override
					public void run() {
						try {
							// Asks the remote service to finish this request with a second
							// argument of 0; a reason of 0 in the result means success and
							// anything else counts as failure.
							CommitResult result = SessionManager
									.getInstance().getCmdService().requestFinish(
									currentRequest.id, 0);
							if (result.reason == 0) {
								Message msg = new Message();
								msg.what = FINISH_REQUEST_SUCCESSFULLY;
								mMessenger.send(msg);
							} else {
								Message msg = new Message();
								msg.what = FINISH_REQUEST_FAILED;
								mMessenger.send(msg);
							}
						} catch (RemoteException e) {
							// A remote failure is reported to mHandler as a failed finish, so the
							// dialog is still dismissed and the failure toast shown.
							e.printStackTrace();
							mHandler.sendEmptyMessage(FINISH_REQUEST_FAILED);
						}

					}

				}.start();
			}
		}
	};

}
