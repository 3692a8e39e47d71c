/*
 * Shows one of the user's own requests, passed as a Parcelable extra, with its state and time
 * left, and lists the replies to it. Tapping a reply marks it read here and in MyRequestAdapter,
 * then refreshes MyBailin when it is registered. It then hands a ReplyInfo to SecondLevelChat
 * through a static method before starting that activity. The finish button calls requestFinish on
 * a background thread, and the result goes via mMessenger to mHandler on the main thread, which
 * marks the request finished and redraws it. While in the foreground, the activity is registered
 * with SessionManager and the static isrunning flag is true; updateOtherRepliesList is public for
 * rebuilding the reply list.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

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
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.FirstChatLevelReplyListAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyRequestAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

/**
 * The Class FirstLevelChat shows the user's request and the replies to it.
 * In this activity user can get all replies to this request
 * user can also finish this request in this activity
 */
public class FirstLevelChat extends Activity {

	private static final String TAG = FirstLevelChat.class.getSimpleName();
	
	/**
	 * The launching activity must put the Request under this key; onCreate reads it.
	 */
	public static final String CHOOSED_REQUEST = "choosed_request";
	public static final String CHOOSED_REPLY = "choosed_reply";
	
	/** The current request. */
	private Request currentRequest=null;
	
	/** The m btn finish it. */
	private Button mBtnFinishIt=null;
	
	/** The m btn back. */
	private Button mBtnBack=null;
	
	/** Whether this activity is running. */
	public static boolean isrunning=false;

	/** The adapter. */
	private FirstChatLevelReplyListAdapter adapter;

	/** The Constant FINISH_REQUEST_SUCCESSFULLY. */
	private final int FINISH_REQUEST_SUCCESSFULLY=0;
	
	/** The Constant FINISH_REQUEST_FAILED. */
	private final int FINISH_REQUEST_FAILED=1;
	
	/** The finish-it progress dialog. */
	private ProgressDialog mFinishItPD;

	/** The m other reply list view. */
	private ListView mOtherReplyListView;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_level_chat);
		
		isrunning=true;
		// Registration is repeated in onResume and cleared in onPause, so SessionManager holds
		// this activity only while it is in the foreground.
		SessionManager.getInstance().setFirstLevelChatActivity(this);
		
		Intent data=getIntent();
		// The rest of onCreate reads this request's fields directly, so the extra has to be
		// present.
		currentRequest=data.getParcelableExtra(CHOOSED_REQUEST);
		
		showRequestInfo();
		
		mBtnFinishIt=(Button)findViewById(R.id.btn_finish);
		mBtnBack=(Button)findViewById(R.id.btn_back);
		
		mBtnFinishIt.setOnClickListener(mFinishItListener);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// The finish button shows only for an open request (finishState 0) with time left. For
		// example, timeleft 0 hides the button, even though showRequestInfo still shows a time
		// text.
		if(currentRequest.finishState==0 && currentRequest.timeleft>0){
			mBtnFinishIt.setVisibility(View.VISIBLE);
		}else{
			mBtnFinishIt.setVisibility(View.GONE);
		}
		
		mOtherReplyListView=(ListView)findViewById(R.id.other_replies_lv);

		// The adapter is keyed by the request id and supplies the replies to that request.
		adapter=new FirstChatLevelReplyListAdapter(getApplication(),currentRequest.id);
		mOtherReplyListView.setAdapter(adapter);
	
		mOtherReplyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reply reply=adapter.getSingleRequestOtherReply(position);
				int selectedOtherReplyID=reply.id;
				
				//set single request watched 
				adapter.setMsgReaded(selectedOtherReplyID);
				adapter.notifyDataSetChanged();
				// The request's read state is also set in the static MyRequestAdapter, and
				// MyBailin's list is redrawn only if that activity is registered.
				MyRequestAdapter.setMsgReaded(reply.reqid);
				MyBailin mMyBailin=SessionManager.getInstance().getMyBailinActivity();
				
				if(mMyBailin!=null){
					mMyBailin.updateMyRequestsView();
				}
			
				String reply_name=reply.nickname;
				// A missing or blank nickname is replaced with the default name before it goes to
				// the next screen.
				if(reply_name==null || reply_name.trim().length()==0){
					reply_name=getString(R.string.default_name);
				}
				
				// Combines the reply's id, sender id, image and name with this request's name,
				// description, pay, time left and finish state.
				ReplyInfo replyInfo=new ReplyInfo(selectedOtherReplyID,
						reply.userid, reply.imgurl, 
						reply_name, 
						currentRequest.name, 
						currentRequest.description,
						currentRequest.pay,
						currentRequest.timeleft,
						currentRequest.finishState, 0);
				String imgUrl=reply.imgurl;
				Log.e(TAG, "firstlevelchat "+imgUrl);
				// SecondLevelChat gets its data through this static call rather than intent
				// extras, so it must come before startActivity.
				SecondLevelChat.addReplyInfo(replyInfo);
				
				Intent intent=new Intent();
				intent.setClass(FirstLevelChat.this, SecondLevelChat.class);
				startActivity(intent);
			}
		});
		
	}//onCreate

	/**
	 * on start
	 */
	@Override
	public void onStart(){
		super.onStart();						
	}//onStart

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){		
		super.onResume();
		
		try {
			// Pending notifications are cleared each time this screen comes to the front. A
			// RemoteException is only printed and does not stop the rest of onResume.
			SessionManager.getInstance().getCmdService().clearNotification();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		isrunning=true;
		SessionManager.getInstance().setFirstLevelChatActivity(this);
		MobclickAgent.onResume(this);
	}//onResume

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();	
		isrunning=false;
		SessionManager.getInstance().resetFirstLevelChatActivity();	
		MobclickAgent.onPause(this);
	}//onPause
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop(){
		super.onStop();							   			   
	}//onStop
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();					   
		// The static flag is reset here as well as in onPause; it is shared by every instance of
		// this activity.
		isrunning=false;
	}//onDestroy
	
	/**
	 * Show request info.
	 */
	private void showRequestInfo(){
		// Nothing is drawn when there is no request.
		if(currentRequest!=null){
			ImageView headImgView=(ImageView)findViewById(R.id.headImgView);					
			TextView myNameView=(TextView)findViewById(R.id.displayName);
			TextView title=(TextView)findViewById(R.id.title);
			TextView description=(TextView)findViewById(R.id.description);
			TextView exptime=(TextView)findViewById(R.id.exptime);
			TextView requestLabel=(TextView)findViewById(R.id.requestLabel);
			TextView stateLabel=(TextView)findViewById(R.id.state);
					
			// The name and head image come from the signed-in user's profile, since the request
			// shown is the user's own.
			String nickName=SessionManager.userProfile.name;				
			if(nickName!=null && nickName.length()!=0)
				myNameView.setText(nickName);
			else
				myNameView.setText(R.string.default_name);
	
				String imgUrl=SessionManager.userProfile.imgUrl;
				// Only a null URL is replaced with the default; an empty string is passed to the
				// downloader as is.
				if(imgUrl==null)
					imgUrl=getString(R.string.default_url);
				SessionManager.imageDownloader.download(imgUrl, headImgView);
				
			requestLabel.setText(R.string.yourRequest);
			title.setText(currentRequest.name);
			description.setText(currentRequest.description);
					
			int timeleft=currentRequest.timeleft;
			// A negative time left means the request is over, so the time is hidden. The label
			// depends on finishState: -1 shows expired, a positive value shows finished, and
			// anything else (such as 0) shows due to time.
			if(timeleft<0){
				exptime.setVisibility(View.GONE);	
				if(currentRequest.finishState==-1)
					stateLabel.setText(R.string.expired);
				else if(currentRequest.finishState>0)
					stateLabel.setText(R.string.finished);
				else
					stateLabel.setText(R.string.due_to_time);
				
				stateLabel.setVisibility(View.VISIBLE);
			}else{						
				exptime.setVisibility(View.VISIBLE);
				// With time left, an open request (0) shows the time and no label. A finished or
				// expired one shows the label and hides the time, although the time text below is
				// still computed.
				if(currentRequest.finishState==0){
					stateLabel.setVisibility(View.GONE);
				}else{
					if(currentRequest.finishState==-1)
						stateLabel.setText(R.string.expired);
					else if(currentRequest.finishState>0)
						stateLabel.setText(R.string.finished);
					stateLabel.setVisibility(View.VISIBLE);
					exptime.setVisibility(View.GONE);
				}
				// For example, timeleft 50 gives day 2 and hours 2, and shows "2" plus the day
				// unit with the hours dropped. timeleft 5 gives day 0 and shows 5 plus the hour
				// unit. timeleft 0 shows the less-than-an-hour text.
				int day=timeleft/24;						
				String strExpTime="";
				int hours=timeleft-day*24;						
				if(day!=0){						
					strExpTime+=day;
					strExpTime+=getResources().getText(R.string.day);
					exptime.setText(strExpTime);
				}else if(hours!=0){
					strExpTime+=hours;
					strExpTime+=getResources().getText(R.string.hour);
					exptime.setText(strExpTime);
				}else{
					exptime.setText(getString(R.string.lesshours));
				}		
			}//if {timeleft<0}...else
		}//if {currentRequest!=null}		
	}//showRequestInfo
	
	/** The Finish Request Listener. */
	private View.OnClickListener mFinishItListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(currentRequest!=null){
				// The progress dialog is dismissed by mHandler on both outcomes.
				mFinishItPD=CustomProgressDialog.showForCmdFinishIt(FirstLevelChat.this);
				new Thread(){
					@Override
					public void run() {						
						try {
							// A reason of 0 from requestFinish means success. A RemoteException
							// is reported as a failure.
							int result=SessionManager.getInstance().getCmdService().requestFinish(currentRequest.id, 0).reason;
							if(result==0){
								Message msgTMessage=new Message();
								msgTMessage.what=FINISH_REQUEST_SUCCESSFULLY;
								mMessenger.send(msgTMessage);
							}else{
								Message msgTMessage=new Message();
								msgTMessage.what=FINISH_REQUEST_FAILED;
								mMessenger.send(msgTMessage);
							}
							} catch (RemoteException e) {							
								e.printStackTrace();
								// This path posts straight to mHandler instead of going through
								// the messenger.
								mHandler.sendEmptyMessage(FINISH_REQUEST_FAILED);
							}					
						}//run
				}.start();
			}//if
		}
	};//mFinishItListener
	
	/** The mHandler. */
	Handler mHandler=new Handler(){
		// mHandler is created with the activity on the main thread, so views can be touched here.
		// It must be initialized before mMessenger, which wraps it; the field order keeps that.
		@Override
		public void handleMessage(Message msg) {			
			switch(msg.what){
			case FINISH_REQUEST_SUCCESSFULLY:
				mFinishItPD.dismiss();
				CustomToast.showMessage(getApplication(),getString(R.string.finish_request_successfully));
				// Hiding the button stops the request from being finished twice from this screen.
				mBtnFinishIt.setVisibility(View.GONE);
				// Marks the request locally with finishState -1, so the redraw shows the expired
				// label and hides the time; MyBailin's list holds its own copy of it.
				currentRequest.finishState=-1;
				MyRequestAdapter.setRequestFinished(currentRequest.id);
				showRequestInfo();
				break;
			case FINISH_REQUEST_FAILED:
				mFinishItPD.dismiss();
				CustomToast.showMessage(getApplication(),getString(R.string.finish_request_failed));
				// On failure the button stays visible, so the user can try again.
				break;
			}//switch
		}//handleMessage
	};//mHandler
	
	/** The m messenger. */
	Messenger mMessenger=new Messenger(mHandler);
	
	/**
	 * Update other replies list.
	 */
	public void updateOtherRepliesList(){
		// A new adapter takes in the replies added to the global list since. It must be called on
		// the main thread.
		adapter=new FirstChatLevelReplyListAdapter(getApplication(),currentRequest.id);
		mOtherReplyListView.setAdapter(adapter);
	}//updateOtherRepliesList
}
