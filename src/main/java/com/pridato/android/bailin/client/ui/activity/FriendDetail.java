/*
 * Shows one friend's profile, taken from the "profile" intent extra, above a pull-to-refresh list
 * of that friend's requests. onCreate fills the name and photo views and starts a worker thread
 * that loads the first page. The thread reports through mMessenger to mHandler, which either fills
 * the adapter or shows the empty layout. Pulling the top of the list runs
 * GetFriendLastRequestTask, and pulling the footer runs GetFriendPreviousRequestTask. Tapping a
 * request hands a ReplyInfo to SecondLevelChat through static calls before that screen starts.
 * Every one of these paths reads the shared profile field, so it must be non-null once onCreate
 * has run.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.FriendRequestAdapter;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.view.PullToRefreshListView;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;
import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.ArrayList;
import java.util.List;

public class FriendDetail extends Activity {
	private static final String TAG = FriendDetail.class.getSimpleName();
	
	/**
	 * These are message codes sent by GetFriendRequestsThread and matched by the switch in
	 * mHandler.
	 */
	private final int GET_REQUEST_SUCCESS = 0;
	private final int EMPTY_REQUEST = 1;
		
	private Profile profile;	
		
	private Button backbtn;
	private Button viewprovidebtn;
	private Button sendconsultbtn;
	private Button refreshbtn;
	
	private TextView contactnameTV;
	private TextView nicknameTV;
	private TextView titleTV;
	private ImageView headimg;
	
	/**
	 * Shown before each first-page fetch. Whichever dialog this field holds when the message
	 * arrives is dismissed by the handler, for both success and empty results.
	 */
	private ProgressDialog getFriendRequstsPD;
	
	private PullToRefreshListView friendrequestslist;
	FriendRequestAdapter adapter;
	
	//btn back click listeners
	private View.OnClickListener onBackListener = new View.OnClickListener(){
		public void onClick(View view) {
			onBackPressed();
		}
	};
	
	//view provide listeners
	private View.OnClickListener onViewProvideListener = new View.OnClickListener(){
		public void onClick(View view) {
			// Ids of zero or below show a toast instead of opening the provides screen.
			if(profile.id > 0){
				Intent intent = new Intent();
				intent.setClass(FriendDetail.this, LookForOtherProvides.class);
				intent.putExtra(LookForOtherProvides.USER_ID, profile.id);
				startActivity(intent);
			}else{
				CustomToast.showMessage(getApplication(), getString(R.string.cannot_look_other_provides));
			}
		}
	};
	
	//send consult
	private View.OnClickListener onSendConsultListener = new View.OnClickListener(){
		public void onClick(View view) {
			Intent intent = new Intent(FriendDetail.this, ConsultFriend.class);
			// The id is passed as a string. The display name uses contactname only when it is
			// non-null and non-empty, and otherwise uses name.
			intent.putExtra("friendid", ""+profile.id);
			intent.putExtra("friendphonenumber", profile.mobile);
			if(profile.contactname != null && profile.contactname.length() > 0){
				intent.putExtra("friendname", profile.contactname);
			}else{
				intent.putExtra("friendname", profile.name);
			}
			
			startActivity(intent);
		}
	};
	
	//refresh button
	private View.OnClickListener onRefreshListener = new View.OnClickListener(){
		public void onClick(View v) {
			// The field is set before the thread starts, so the handler has a dialog to dismiss
			// when the result comes back.
			getFriendRequstsPD = CustomProgressDialog.showForGetFriendRequests(FriendDetail.this);
			new GetFriendRequestsThread().start();
		}
	};
	
	private LinearLayout emptylayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_detail);
		
		// The try block below guards the name fields; without this extra its catch puts an empty
		// profile in its place for the code after it.
		profile = (Profile) getIntent().getParcelableExtra("profile");
	  
		backbtn = (Button) findViewById(R.id.friend_detail_btn_back);
		viewprovidebtn = (Button)findViewById(R.id.btn_view_provide);
		sendconsultbtn = (Button)findViewById(R.id.send_consult_btn);
		refreshbtn = (Button)findViewById(R.id.friend_requests_refresh_btn);
		
		backbtn.setOnClickListener(onBackListener);
		viewprovidebtn.setOnClickListener(onViewProvideListener);
		sendconsultbtn.setOnClickListener(onSendConsultListener);
		refreshbtn.setOnClickListener(onRefreshListener);
	  
		contactnameTV = (TextView) findViewById(R.id.friend_contact_name);
		nicknameTV = (TextView) findViewById(R.id.friend_nickname);
		titleTV = (TextView)findViewById(R.id.friend_detail_title);
		try {
		  // Here contactname wins whenever it is non-null, even if it is empty. The title is that
		  // same name with a fixed suffix appended.
		  if(profile.contactname != null){
			  contactnameTV.setText(profile.contactname);
			  titleTV.setText(profile.contactname+"的资料");
		  }else{
			  contactnameTV.setText(profile.name);
			  titleTV.setText(profile.name+"的资料");
		  }
		  // The nickname line is shown only for a non-empty name; otherwise a fixed placeholder
		  // text is used.
		  if(profile.name != null && profile.name.length() > 0){
			  nicknameTV.setText("昵称："+profile.name);
		  }else{
			  nicknameTV.setText("TA未设置昵称");
		  }
		} catch (NullPointerException e) {
			  titleTV.setText("TA的资料");
			  contactnameTV.setText("无法找到TA的名字");
			  nicknameTV.setText("TA未设置昵称");
			  // An empty profile stands in for the missing one, so the code below can read it.
			  profile = new Profile();
		};
	  
		headimg  = (ImageView) findViewById(R.id.friend_headImgView);
		// Profile is non-null at this point because the catch above replaces a missing one. The
		// download is skipped when the URL is null or empty.
		String imgurl = profile.imgUrl;
		
		if (imgurl != null && imgurl.length() > 0){
			SessionManager.imageDownloader.download(imgurl, headimg);
		}
	  
		/*get all the requests, and put them into the adapter*/
		friendrequestslist = (PullToRefreshListView) findViewById(R.id.his_requests_lv);
		adapter = new FriendRequestAdapter(this);
		adapter.setImgUrl(profile.imgUrl);
		friendrequestslist.setAdapter(adapter);
		// The list stays hidden until mHandler receives GET_REQUEST_SUCCESS.
		friendrequestslist.setVisibility(View.GONE);
		
		getFriendRequstsPD = CustomProgressDialog.showForGetFriendRequests(this);
		// The thread may finish before the listeners and emptylayout below are set. Its message is
		// queued on the main thread, which is busy running onCreate, so the handler only runs
		// after onCreate returns and every view field is assigned.
		new GetFriendRequestsThread().start();  
	
		// Set a listener to be invoked when the list should be refreshed.
		friendrequestslist.setOnRefreshListener(topRefreshListener);
		friendrequestslist.setmOnFooterRefreshListener(footRefreshListener);
		
		friendrequestslist.setOnItemClickListener(onItemClickListener);
		
		emptylayout = (LinearLayout) findViewById(R.id.request_empty_layout);
	}

	/**
	 * The Handler is built during field initialisation on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case GET_REQUEST_SUCCESS:
					getFriendRequstsPD.dismiss();
					// Results are appended to the adapter rather than replacing it, so each manual
					// refresh adds the first page again on top of what is already shown.
					adapter.addFriendRequestList((ArrayList<Request>) msg.obj);
					friendrequestslist.invalidateViews();
					friendrequestslist.setVisibility(View.VISIBLE);
					emptylayout.setVisibility(View.GONE);
					friendrequestslist.onRefreshComplete();
					break;
				// This case is reached for an empty or null list and also for any exception in the
				// thread. It does not call onRefreshComplete.
				case EMPTY_REQUEST:
					getFriendRequstsPD.dismiss();
					friendrequestslist.setVisibility(View.GONE);
					emptylayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		};
	};
	
	/**
	 * Messenger.send can throw RemoteException, which the thread's catch turns into EMPTY_REQUEST.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	
	private class GetFriendRequestsThread extends Thread {
		public void run() {
			try {
				// Page 0 loads the first page, and the friend's stored coordinates go with each
				// request. The other tasks pass -1 or adapter.pagenum instead.
				List<Request> list = SessionManager.getInstance().getCmdService().getFriendRequests(""+profile.id, 
						0, 
						profile.loclat, profile.loclng);
	
				if (list == null || list.size() == 0) {
					Message message = new Message();
					message.what = EMPTY_REQUEST;
					mMessenger.send(message);
				} else {
					// The cast needs the returned list to be an ArrayList; any other type throws
					// and is caught below, which shows the empty box. The items go with the
					// message: the handler adds them on the main thread before its invalidate.
					Message message = new Message();
					message.what = GET_REQUEST_SUCCESS;
					message.obj = (ArrayList<Request>) list;
					mMessenger.send(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This fallback posts straight to mHandler, bypassing the Messenger that may have
				// failed.
				mHandler.sendEmptyMessage(EMPTY_REQUEST);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent resume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// List positions are one ahead of adapter indexes: tapping list position 1 reads
			// request 0.
			Request request = adapter.getFriendRequest(index - 1);
			String username = profile.name;
			// A null or empty friend name is replaced by the default_name string before the
			// ReplyInfo is built.
			if (username == null || username.length() == 0) {
				username = FriendDetail.this.getString(R.string.default_name);
			}
			
			// isReplyExisted returns -1 when there is no reply for this request. In that case a
			// ReplyInfo with TMP_REPLY_ID is stored through setTmpReplyInfo; otherwise the
			// existing reply id is passed to addReplyInfo.
			int replyId = MyReplyAdapter.isReplyExisted(request.id);
			if(-1 == replyId){//No reply yet, use a temporary reply id
				ReplyInfo tmpReplyInfo = new ReplyInfo(SecondLevelChat.TMP_REPLY_ID,
						request.userid, 
						profile.imgUrl, 
						username, 
						request.name,
						request.description, 
						request.pay, 
						request.timeleft, 
						request.finishState,
						request.id);
				
				SecondLevelChat.setTmpReplyInfo(tmpReplyInfo);
			}else{//Reply exists, use its reply id
				ReplyInfo replyinfo = new ReplyInfo(replyId, request.userid, 
						profile.imgUrl, 
						username, 
						request.name, 
						request.description, 
						request.pay, 
						request.timeleft,
						request.finishState,
						request.id);
				SecondLevelChat.addReplyInfo(replyinfo);
			}
			
			// No extras are put on this intent; SecondLevelChat gets its data only from the static
			// call made just above.
			Intent intent = new Intent();
			intent.setClass(FriendDetail.this, SecondLevelChat.class);
			startActivity(intent);
			
		}
	};
	
	/**
	 * Loads the page numbered adapter.pagenum and appends it as older requests. The list is
	 * written on the background thread and read in onPostExecute on the main thread. An exception
	 * leaves it null, which is then logged as empty.
	 */
	private class GetFriendPreviousRequestTask extends AsyncTask<Void, Void, String[]>{
		List<Request> previousRequests;
		@Override
		protected String[] doInBackground(Void... params) {
		try {
			previousRequests = SessionManager.getInstance().getCmdService().getFriendRequests(""+profile.id,
					adapter.pagenum,
					profile.loclat, profile.loclng);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			if (previousRequests != null && previousRequests.size() > 0) {
				adapter.addPreviousFriendRequest(previousRequests);
			} else {
				Log.e(TAG, "get previous requests empty");
			}

			// The footer spinner is stopped whether or not anything was loaded.
			friendrequestslist.onFooterRefreshComplete();
			super.onPostExecute(result);
		}
	};
	
	/**
	 * Fetches page -1 and hands a non-empty result to addLatestFriendRequest. As in the footer
	 * task, a failure just leaves the field null.
	 */
	private class GetFriendLastRequestTask extends AsyncTask<Void, Void, String[]>{
		List<Request> lastedRequests;
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				lastedRequests = SessionManager.getInstance().getCmdService().getFriendRequests(""+profile.id, -1, profile.loclat, profile.loclng);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override 
		protected void onPostExecute(String[] result){
			if(lastedRequests != null && lastedRequests.size() > 0){
				adapter.addLatestFriendRequest(lastedRequests);
			}
			
			// The header spinner is always completed, even when nothing new arrived.
			friendrequestslist.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	private PullToRefreshListView.OnRefreshListener topRefreshListener = new PullToRefreshListView.OnRefreshListener(){
		@Override
		public void onRefresh() {
			// A fresh task is created for each pull because an AsyncTask instance can run only
			// once.
			new GetFriendLastRequestTask().execute();
		}
	};
	
	private PullToRefreshListView.OnFooterRefreshListener footRefreshListener = new PullToRefreshListView.OnFooterRefreshListener(){
		@Override
		public void onRefresh() {
			new GetFriendPreviousRequestTask().execute();
		}
	};
}
