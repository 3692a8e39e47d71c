/*
 * Shows a friend's profile, taken from the Parcelable extra "profile", and a pull-to-refresh list
 * of that friend's requests. The first load and the refresh button run GetFriendRequestsThread,
 * which posts its result through mMessenger to mHandler on the main thread; mHandler dismisses the
 * progress dialog and either fills the adapter or shows the empty layout. Pulling down runs
 * GetFriendLastRequestTask with page -1, and pulling up runs GetFriendPreviousRequestTask with
 * adapter.pagenum; each adds its result in onPostExecute and ends the list's refresh state.
 * Tapping a request builds a ReplyInfo, hands it to SecondLevelChat and opens that screen. The
 * other buttons open LookForOtherProvides or ConsultFriend for the friend.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.FriendRequestAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.view.PullToRefreshListView;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.util.ArrayList;
import java.util.List;

public class FriendDetail extends Activity {

	/** log tag */
    private static final String TAG = FriendDetail.class.getSimpleName();
    
	/** 返回按钮 */
	private Button backbtn;
	
	/** 好友联系人姓名 */
	private TextView contactnameTV;
	
	/** 好友昵称 */
	private TextView nicknameTV;
	
	/** 好友头像 */
	private ImageView headimg;
	
	/** 请求和回复列表 */
	private PullToRefreshListView friendrequestslist;
	
	/** 好友资料 */
	private Profile profile;
	
	/** 适配器 */
    FriendRequestAdapter adapter;
    
    /** 标题好友姓名 */
    private TextView titleTV;
    
    /** 查看好友服务按钮 */
    private Button viewprovidebtn;
    
    /** 向好友发起咨询按钮 */
    private Button sendconsultbtn;
    
    /** 刷新按钮 */
    private Button refreshbtn;
    
    /** 获取好友请求进度 */
    private ProgressDialog getFriendRequstsPD;
    
    /** 成功获取好友的请求 */
    private final int GET_REQUEST_SUCCESS = 0;
    
    /** 好友请求空 */
    private final int EMPTY_REQUEST = 1;
    
    /** 报空布局 */
    private LinearLayout emptylayout;
    
	/**
	 * Both cases dismiss the dialog shown before GetFriendRequestsThread starts. An exception in
	 * that thread is reported as EMPTY_REQUEST.
	 */
	private Handler mHandler = new Handler() {

        // mHandler is built while the activity is constructed on the main thread, so these cases
        // run there and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_REQUEST_SUCCESS:

            	getFriendRequstsPD.dismiss();
            	// The unchecked cast matches the ArrayList that GetFriendRequestsThread placed in
            	// msg.obj.
            	adapter.addFriendRequestList((ArrayList<Request>) msg.obj);
                friendrequestslist.invalidateViews();
                
                // The list was hidden in onCreate, and this success case is the only place that
                // shows it again.
                friendrequestslist.setVisibility(ListView.VISIBLE);
                emptylayout.setVisibility(LinearLayout.GONE);
                friendrequestslist.onRefreshComplete();

                break;
            case EMPTY_REQUEST:
            	getFriendRequstsPD.dismiss();
            	
            	// Reached when the service returns null, an empty list or an exception, so the
            	// user sees the empty layout and not a blank list.
            	friendrequestslist.setVisibility(ListView.GONE);
            	emptylayout.setVisibility(LinearLayout.VISIBLE);
            	
            	break;
            }
        }
    };
	
    /**
     * It must be declared after mHandler, because field initializers run in text order and the
     * Messenger needs a non-null handler.
     */
    private Messenger mMessenger = new Messenger(mHandler);
    
    

    /**
     * 返回按钮事件
     */
    private OnClickListener onBackListener = new OnClickListener() {

        public void onClick(View v) {
            onBackPressed();

        }
    };

    /**
     * 查看好友的服务按钮事件
     */
    private OnClickListener onViewProvideListener = new OnClickListener() {

        public void onClick(View v) {
        	// Only a positive id is passed to LookForOtherProvides under its USER_ID key. Any
        	// other id gets a toast instead.
        	if(profile.id>0){
        		Intent intent = new Intent();
        		intent.setClass(FriendDetail.this, LookForOtherProvides.class);
        		intent.putExtra(LookForOtherProvides.USER_ID, profile.id);
        		startActivity(intent);
        	}else{
        		CustomToast.showMessage(getApplication(), getString(R.string.cannot_look_other_provides));
        	}
        }
    };
    
    /**
     * 向好友发起咨询事件
     */
    private OnClickListener onSendConsultListener = new OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(FriendDetail.this, ConsultFriend.class);
			// ConsultFriend receives the id as a string, so 42 is sent as "42".
			intent.putExtra("friendid", profile.id+"");
			intent.putExtra("friendphonenumber", profile.mobile);
			// A non-empty contact name wins here, and otherwise the profile name is sent, which
			// may be null.
			if(profile.contactname!=null&&profile.contactname.length()>0){
				intent.putExtra("friendname", profile.contactname);
			}else{
				intent.putExtra("friendname", profile.name);
			}
			startActivity(intent);
		}
    };
    
    /**
     * 刷新按钮事件
     */
    private OnClickListener onRefreshListener = new OnClickListener() {
		
		public void onClick(View v) {
			// This replaces the field with a new dialog. The handler dismisses whichever dialog
			// the field holds when the message arrives.
			getFriendRequstsPD = CustomProgressDialog.showForGetFriendRequests(FriendDetail.this);
			new GetFriendRequestsThread().start();			
		}
	}; 
	
	
    
    /**
     * onCreate方法，初始化所有事件
     */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_detail);
		
		//from the intent to get the context data
		profile = getIntent().getParcelableExtra("profile");
		//find the views and setlistener
		backbtn = (Button)findViewById(R.id.friend_detail_btn_back);
		viewprovidebtn = (Button)findViewById(R.id.btn_view_provide);
		sendconsultbtn = (Button)findViewById(R.id.send_consult_btn);
		refreshbtn = (Button)findViewById(R.id.friend_requests_refresh_btn);
		backbtn.setOnClickListener(onBackListener);
		viewprovidebtn.setOnClickListener(onViewProvideListener);
		sendconsultbtn.setOnClickListener(onSendConsultListener);
		refreshbtn.setOnClickListener(onRefreshListener);
		
		contactnameTV = (TextView)findViewById(R.id.friend_contact_name);
		nicknameTV = (TextView)findViewById(R.id.friend_nickname);
		titleTV=(TextView)findViewById(R.id.friend_detail_title);

		
		//set the contactname
		try{
			//set the title
			if(profile.contactname!=null){
				this.contactnameTV.setText(profile.contactname);
				this.titleTV.setText(profile.contactname+"的资料");
			}		
			else{
				this.contactnameTV.setText(profile.name);
				this.titleTV.setText(profile.name+"的资料");
			}
			//set the profile name
			if(profile.name!=null&&profile.name.length()>0)
			    this.nicknameTV.setText("昵称："+profile.name);
			else
				this.nicknameTV.setText("TA未设置昵称");
		}catch(NullPointerException e){
			this.titleTV.setText("TA的资料");
			this.contactnameTV.setText("无法找到TA的名字");
			this.nicknameTV.setText("TA未设置昵称");
			// An empty profile stands in for the missing one, so the code below can read it.
			profile = new Profile();
		}
		
		
		//head img
		headimg = (ImageView)findViewById(R.id.friend_headImgView);
		// The avatar is downloaded only for a non-empty URL, and the ImageView keeps its layout
		// image otherwise.
		String imgurl = profile.imgUrl;
		if(imgurl!=null&&imgurl.length()>0){
			SessionManager.imageDownloader.download(imgurl, headimg);
		}
		
		friendrequestslist = (PullToRefreshListView)findViewById(R.id.his_requests_lv);
		adapter = new FriendRequestAdapter(this);
		//set the imgUrl Data
		adapter.setImgUrl(profile.imgUrl);
		friendrequestslist.setAdapter(adapter);
		// The list stays hidden until mHandler receives GET_REQUEST_SUCCESS.
		friendrequestslist.setVisibility(ListView.GONE);
		// The dialog is shown before the thread starts because both handler cases dismiss it.
		getFriendRequstsPD = CustomProgressDialog.showForGetFriendRequests(FriendDetail.this);
		new GetFriendRequestsThread().start();
		
		//set the refresh listener
		friendrequestslist.setOnRefreshListener(topRefreshListener);//顶部刷新
		friendrequestslist.setmOnFooterRefreshListener(footRefreshListener);//底部刷新
		//set the request reply click listener
		friendrequestslist.setOnItemClickListener(onItemClickListener);
		
		//init the emptylayout
		emptylayout = (LinearLayout)findViewById(R.id.request_empty_layout);
		
	}
	
	/**
	 * ListView Item的点击事件监听器
	 */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 列表第一行为下拉刷新头部，故减一
            Request cur_request = adapter.getFriendRequest(position - 1);
            // username holds the friend's profile name. It falls back to
            // R.string.default_name when that name is null or empty.
            String username = FriendDetail.this.profile.name;
            // The fallback name covers both a null and an empty profile name, so ReplyInfo never
            // receives a missing user name.
            if (username == null || username.length() == 0) {
                username = getString(R.string.default_name);
            }
            // A result of -1 is treated as no earlier reply to this request. Any other value is
            // used as the reply id.
            int reply_id = MyReplyAdapter.isReplyExisted(cur_request.id);
            if (-1 == reply_id) {
                // 新回复,用一个临时的replyinfo
                ReplyInfo cur_reply_info = new ReplyInfo(SecondLevelChat.TMP_REPLY_ID, cur_request.userid,
                        FriendDetail.this.profile.imgUrl, username, cur_request.name, cur_request.description,
                        cur_request.pay, cur_request.timeleft, cur_request.finishState, cur_request.id);
                // The new reply is stored statically on SecondLevelChat under the temporary id
                // before the screen is started.
                SecondLevelChat.setTmpReplyInfo(cur_reply_info);

            } else {
                // 旧回复
            	ReplyInfo cur_reply_info = new ReplyInfo(reply_id, cur_request.userid,
                        FriendDetail.this.profile.imgUrl, username, cur_request.name, cur_request.description,
                        cur_request.pay, cur_request.timeleft, cur_request.finishState, cur_request.id);
                // An existing reply is added to SecondLevelChat's store under its real id.
                SecondLevelChat.addReplyInfo(cur_reply_info);

            }
            // The intent carries no extras. SecondLevelChat is started after the ReplyInfo has
            // been handed over just above.
            Intent intent = new Intent();
            intent.setClass(FriendDetail.this, SecondLevelChat.class);
            startActivity(intent);

        }
    };
	
	
	/**
	 * 设置刷新的线程
	 */
	private class GetFriendRequestsThread extends Thread{

		public void run(){
			
			try {
				// Page 0 is the first load. The pull-down task asks for -1 and the pull-up task
				// asks for adapter.pagenum, all with the friend's stored location.
				List<Request> friendrequests = SessionManager.getInstance().getCmdService().getFriendRequests(profile.id+"", 0,profile.loclat,profile.loclng);
				
				if(null != friendrequests && friendrequests.size() != 0){
					// addFriendRequestList takes an ArrayList, so the service must return one. Any
					// other List type throws ClassCastException, which lands in the catch below.
					// The list goes with the message: the handler adds it on the main thread.
                    Message message = new Message();
                    message.what = GET_REQUEST_SUCCESS;
                    message.obj = (ArrayList<Request>)friendrequests;
                    mMessenger.send(message);
				}else{
					Message message = new Message();
					message.what = EMPTY_REQUEST;
					mMessenger.send(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The failure is still reported as EMPTY_REQUEST, so the dialog is dismissed and
				// the empty layout is shown.
				mHandler.sendEmptyMessage(EMPTY_REQUEST);
			}
			
			
			
		}
	};
	
	//下拉刷新
	private class GetFriendLastRequestTask extends AsyncTask<Void, Void, String[]> {
		
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second only
		 * after the first has returned.
		 */
		List<Request> lastedRequests;
		
		protected String[] doInBackground(Void... params) {
			
			try {
				//last time为-1
				lastedRequests = SessionManager.getInstance().getCmdService().getFriendRequests(profile.id+"", -1,profile.loclat,profile.loclng);
								
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// The result is always null, because the fetched list travels through the field
			// instead.
			return null;
		}
		
		protected void onPostExecute(String[] result) {
			// A null list, whether from the service or an exception, and an empty list both leave
			// the adapter unchanged. The header is reset either way.
			if(lastedRequests!=null&&lastedRequests.size()>0){
				adapter.addLatestFriendRequest(lastedRequests);
            }            
			friendrequestslist.onRefreshComplete();
		      
		      
			super.onPostExecute(result);
		}
	};
		
	/**
	 * 顶部刷新（下多分页刷新）
	 */

	private PullToRefreshListView.OnRefreshListener topRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        public void onRefresh() {
       
        	// A new task is created on every pull, since an AsyncTask instance can be executed
        	// only once.
        	new GetFriendLastRequestTask().execute();               
            
        }
    };
    
    //底部刷新（上多分页刷新）
    private class GetFriendPreviousRequestTask extends AsyncTask<Void, Void, String[]> {

        List<Request> previousRequests;
        protected String[] doInBackground(Void... params) {
        	
        	try {
				// The page number is read from the adapter on the background thread at the moment
				// the task runs.
				previousRequests = SessionManager.getInstance().getCmdService().getFriendRequests(profile.id+"", adapter.pagenum,profile.loclat,profile.loclng);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    
        	return null;
        }
        
        protected void onPostExecute(String[] result) {
        	
        	if(previousRequests!=null&&previousRequests.size()>0){
        		adapter.addPreviousFriendRequest(previousRequests);
        		
            }else{
            	// An empty or failed fetch is only logged. The list keeps what it already shows.
            	Log.e(TAG, "get previous requests empty");
            }    
            
        	
        	// This runs in both branches, so the footer always leaves its loading state.
        	friendrequestslist.onFooterRefreshComplete();
            
            super.onPostExecute(result);
        }
    }
    
    //底部刷新（上多分页刷新）    
    private PullToRefreshListView.OnFooterRefreshListener footRefreshListener = new PullToRefreshListView.OnFooterRefreshListener() {

        public void onRefresh() {
      
        	new GetFriendPreviousRequestTask().execute();
            
        }
    };
	
	public void onResume() {
        super.onResume();

        // Paired with the MobclickAgent.onPause call in onPause, so the analytics session matches
        // the activity's visible time.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
	
}
