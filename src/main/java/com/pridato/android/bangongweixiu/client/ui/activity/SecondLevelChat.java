/*
 * Shows one chat thread about a service request: a header with the other user's name, the request
 * description, its time left and state, and the messages of the current reply id. Messages live in
 * a static map from reply id to a list, which outlives each screen and is also filled through the
 * public static addChatMessageList. The static replyInfo and tmpReplyInfo decide which thread a
 * new screen opens. Sending runs the command service call on a worker thread and reports back
 * through a Messenger to mHandler on the UI thread. For a pending reply, that result turns the
 * reply into a normal chat under its new id.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.ChatMessageListAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SecondLevelChat extends Activity {
	private static final String TAG = SecondLevelChat.class.getSimpleName();
	/**
	 * Set true in onCreate and false in onDestroy, so other code can tell whether this chat screen
	 * is alive.
	 */
	public static boolean IS_SENDLEVELCHAT_RUNNING = false;
	
    private TextView title, requestNameTV, requestDescriptionTV,
                     requestExptimeTV, leftTimeHintTV, requestStateTV, providesTV;
    private Button viewprovideBtn;
    private ListView chatMessagesLV;
    private EditText messageContentET;
    private Button messageSendBtn;
    private Button backBtn;
    private ProgressDialog sendMessagePD;
    
    /**
     * The reply whose thread is shown. It is set by addReplyInfo, by the "replyinfo" intent extra
     * or by a successful reply, and cleared only when a finishing screen is destroyed.
     */
    public static ReplyInfo replyInfo;
    /**
     * A pending reply that has no server reply id yet. When set, onCreate shows it instead of
     * replyInfo, and sends go through reply() instead of addMessage().
     */
    private static ReplyInfo tmpReplyInfo = null;
    /**
     * Head image url handed to every adapter. When both replies are set, tmpReplyInfo's url wins
     * because it is assigned last.
     */
    private String imgurl="";
    /**
     * Reply id to messages in arrival order. It is static, so every instance of this screen shares
     * it, and a list is created on the first message stored for its id.
     */
    private static HashMap<Integer, LinkedList<ChatMessage>> messageLists = new HashMap<Integer, LinkedList<ChatMessage>>();
    /**
     * -1 means no thread is chosen. setMsgReaded only acts for ids above zero, so -1 and
     * TMP_REPLY_ID are both skipped.
     */
    public static int CURRENT_REPLY_ID = -1;
    /**
     * Marks that the pending reply is shown. The send button and updateChatMessageListView branch
     * on it.
     */
    public static int TMP_REPLY_ID = -2;
    
    private ChatMessageListAdapter currentChatMessageListAdapter;
    private String requestDescription;
    
    /**
     * Returns true if at least one message was stored. For example, two messages, one from the
     * signed-in user, with isfirstmessage false: only the other is stored, and the result is true.
     * An empty list, or one holding only own messages, gives false.
     */
    public static boolean addChatMessageList(ArrayList<ChatMessage> chatMessages, boolean isfirstmessage) {
    	// messages from other users are always added; own messages only when isfirstmessage is set
    	
    	boolean result = false;
    	
    	if (chatMessages.size() > 0) {
    		for (int i = 0; i < chatMessages.size(); i++) {
    			ChatMessage chatMessage = chatMessages.get(i);
    			if (chatMessage.userid != SessionManager.userProfile.id || isfirstmessage) { 
	    			int replyId = chatMessage.repid;
	    			// The first message for a reply id creates its list; later ones are appended
	    			// to the end.
	    			if (messageLists.get(replyId) == null) {
	    				LinkedList<ChatMessage> chatMessageList = new LinkedList<ChatMessage>();
	    				chatMessageList.addLast(chatMessage);
	    				messageLists.put(new Integer(replyId), chatMessageList);
	    			}
	    			else {
	    				messageLists.get(replyId).addLast(chatMessage);
	    			}
	    		
	    			result = true;
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Stores one message without the sender filter. It is used for the user's own sent text, which
     * the public overload skips unless isfirstmessage is set.
     */
    private static void addChatMessageList(ChatMessage chatMessage) {
		int replyId = chatMessage.repid;
		if (messageLists.get(replyId) == null) {
			LinkedList<ChatMessage> chatMessageList = new LinkedList<ChatMessage>();
			chatMessageList.addLast(chatMessage);
			messageLists.put(new Integer(replyId), chatMessageList);
		}
		else {
			messageLists.get(replyId).addLast(chatMessage);
		}		
	}
    
    /**
     * Sets both the reply and the current id, but neither clears tmpReplyInfo nor refreshes the
     * screen.
     */
    public static void addReplyInfo(ReplyInfo info) {
		replyInfo = info;
		CURRENT_REPLY_ID = replyInfo.getId();
	}
    
	/**
	 * Only stored here; it is read by the next onCreate.
	 */
	public static void setTmpReplyInfo(ReplyInfo replyInfo) {
		tmpReplyInfo = replyInfo;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IS_SENDLEVELCHAT_RUNNING = true;//mark sl chat  is running
        // Registers this instance with the session manager; onDestroy resets it.
        SessionManager.getInstance().setSencondLevelChatActivity(this);

        //设置成当前ui布局
        setContentView(R.layout.chat_room);
        
        //收到提醒
        Intent intent = this.getIntent();
        // When the intent asks for it, the command service clears its unread message count. A
        // RemoteException is only printed.
        boolean needClear = intent.getBooleanExtra("clearmessagenum", false);
        if (needClear) {
        	try {
        		SessionManager.getInstance().getCmdService().clearMessageNum();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}        	
        }
        
        // The reply passed as the intent extra (a chat opened from its notification) wins over
        // one set earlier through addReplyInfo or setTmpReplyInfo, which may be another chat's
        // still open. Without the extra, the one set earlier is shown.
        if (intent.getParcelableExtra("replyinfo") != null) {
        	replyInfo = intent.getParcelableExtra("replyinfo");
        	tmpReplyInfo = null;
        }
        if(replyInfo!=null || tmpReplyInfo!=null)
    	{
    		try {
				// Tells the service which peer user this chat is with, preferring the pending
				// reply. onDestroy sends -1 to clear it.
				SessionManager.getInstance().getCmdService().informSecondLevelStatus((tmpReplyInfo!=null ? tmpReplyInfo : replyInfo).getUserid());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
        //获取窗口的标题TextView
        title = (TextView) findViewById(R.id.second_chat_title);
        
        if(replyInfo!=null)
        {
        	imgurl = replyInfo.getHeadImgUrl();
        }
        if(tmpReplyInfo!=null)
        {
        	imgurl = tmpReplyInfo.getHeadImgUrl();
        }
        //获取请求名称TextView
        requestNameTV = (TextView) findViewById(R.id.reply_info_request_name);
        
        // 获取请求描述TextView
        requestDescriptionTV = (TextView) findViewById(R.id.reply_info_request_description);

        //获取服务者承诺时间TextView
        requestExptimeTV = (TextView) findViewById(R.id.reply_info_request_exptime);

        //获取请求状态TextView
        requestStateTV = (TextView) findViewById(R.id.reply_info_request_state);

        //当前显示的提醒
        leftTimeHintTV = (TextView) findViewById(R.id.reply_info_left_hint);

        //获取聊天记录列表
        chatMessagesLV = (ListView) findViewById(R.id.reply_messages);
        // A cache colour hint of 0 keeps the list background transparent while scrolling.
        chatMessagesLV.setCacheColorHint(0);
   	    chatMessagesLV.setAlwaysDrawnWithCacheEnabled(true);
   	    chatMessagesLV.setDivider(new ColorDrawable(0)); // transparent divider

   	    //获取查看其他服务按钮
        viewprovideBtn = (Button) findViewById(R.id.second_chat_view_provide);
        //有临时回复时显示临时回复信息
        if(tmpReplyInfo!=null)
        	showTmpReplyInfo();
        else
        	showReplyInfo(replyInfo.getId());

        messageContentET = (EditText) findViewById(R.id.message_content);

        messageSendBtn = (Button) findViewById(R.id.message_send);
        messageSendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// getText().toString() does not return null here, and the trim check also rejects
            	// text made only of spaces.
            	final String messageContent = messageContentET.getText().toString();
            	if (messageContent == null || messageContent.trim().length() == 0) {
					CustomToast.showMessage(getApplication(), 
							getString(R.string.message_cannot_be_empty));
					
            	}
            	else {
            		// In a normal thread the text is stored locally with message id -1 and shown
            		// at once, before the server is asked. A later send failure only shows a
            		// toast; the local copy stays in the list.
            		if (CURRENT_REPLY_ID != TMP_REPLY_ID) {
            			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            			String curdate = sdf.format(new Date());
            			ChatMessage chatmessage = new ChatMessage(-1, SessionManager.userProfile.id,
            													  CURRENT_REPLY_ID, curdate, messageContent, "");
        				addChatMessageList(chatmessage);
        				
        				messageContentET.setText("");
        				updateChatMessageListView();//add message in list immediately
            		}
            		else {
            			//显示sendMessagePD
            			sendMessagePD = CustomProgressDialog.showForCmdReply(SecondLevelChat.this);
            		}
            		
            		// the pending reply this send starts with: onDestroy may clear the field
            		final ReplyInfo pending = tmpReplyInfo;
            		//上传消息
            		new Thread() {
            			public void run() {
            				// CURRENT_REPLY_ID is read again when the thread runs, not when the
            				// button was clicked.
            				if (CURRENT_REPLY_ID == TMP_REPLY_ID) {
            					// Kept in a field so mHandler can build the local message once the
            					// reply succeeds.
            					tempmsgcontent = messageContent;
								try {
									// Creates the reply on the server. Reason 0 means success, and
									// result.repid carries the new reply id, passed on in arg1
									// with the pending reply in obj.
									CommitResult result = SessionManager.getInstance().getCmdService().reply(pending.getRequestId(), messageContent);
									Log.e(TAG, "reply userid: " + pending.getUserid());
									if (result != null && result.reason == 0) {
										Message msg = new Message();
										msg.what = REPLY_SUCCESSFULLY;
										msg.arg1 = result.repid;
										msg.obj = pending;
										// Messenger.send delivers to mHandler on the UI thread. If
										// it throws RemoteException, the catch below reports the
										// send as failed.
										mMessenger.send(msg);
									}
									else {
										Message msg = new Message();
										msg.what = REPLY_FAILED;
										mMessenger.send(msg);
									}
	    						} catch (RemoteException e) {
	    							e.printStackTrace();
	    							// The failure path posts to mHandler directly instead of
	    							// through the Messenger.
	    							mHandler.sendEmptyMessage(REPLY_FAILED);
	    						}
            				}
            				else {
            				    //发送消息
	    						try {
	    							// Posts the text to the current reply id. The local copy was
	    							// already added on the UI thread.
	    							CommitResult commitresult = SessionManager.getInstance().getCmdService().addMessage(CURRENT_REPLY_ID, messageContent);
	    							if (commitresult != null && commitresult.reason == 0) {
	    								//发送成功，通知UI
		    							Message msg = new Message();
		                        		msg.what = SEND_MESSAGE_SUCCESSFULLY;
		                        		mMessenger.send(msg);
	    							}
	    							else {
	    								//发送失败，发送消息给UI提示失败
		    							Message msg = new Message();
		                        		msg.what = SEND_MESSAGE_FAILED;
		                        		mMessenger.send(msg);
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
        
        backBtn = (Button) findViewById(R.id.second_chat_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After finish(), onDestroy sees isFinishing() as true and clears the static reply
				// state.
				finish();
			}
		});
        
        requestDescriptionTV.setClickable(true);
        // Toggles between the full description and the click_to_expand text. It compares the
        // current text, and showInfo first sets the full description.
        requestDescriptionTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (requestDescriptionTV.getText().toString().equals(getString(R.string.click_to_expand))) 
					requestDescriptionTV.setText(requestDescription);
				else
					requestDescriptionTV.setText(getString(R.string.click_to_expand));
			}
		});
        
    }
    
    /**
     * Message codes shared by the worker threads and mHandler; each value must be distinct.
     */
    private static final int SEND_MESSAGE_FAILED = 1;
    private static final int SEND_MESSAGE_SUCCESSFULLY = 0;
    private static final int REPLY_SUCCESSFULLY = 2;
    private static final int REPLY_FAILED = 3;
    private static final int UPDATE_MESSAGE_LIST = 4;
    private String tempmsgcontent;
    
    /**
     * Created while the activity is built on the main thread, so handleMessage runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler() {
		@Override  
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEND_MESSAGE_FAILED:
					CustomToast.showMessage(getApplication(), 
							getString(R.string.send_message_failed));
					break;
				// The message was already added and the input cleared at click time; this clears
				// anything typed since.
				case SEND_MESSAGE_SUCCESSFULLY:
							//清除原有的内容
							messageContentET.setText("");
					break;
				case REPLY_SUCCESSFULLY :
					sendMessagePD.dismiss();
					messageContentET.setText("");
					int replyId = msg.arg1;
					// The pending reply the send started with, as onDestroy may have cleared
					// tmpReplyInfo since.
					ReplyInfo pending = (ReplyInfo) msg.obj;
					// The pending reply gets the server id, then becomes the current reply through
					// addReplyInfo. showReplyInfo then redraws the header and the list under that
					// id.
					pending.setId( replyId);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	    			String curdate = sdf.format(new Date());
	    			ChatMessage chatMessage = new ChatMessage(-1, SessionManager.userProfile.id, replyId, curdate, tempmsgcontent, "");
					// The sent text is stored only after success, under the new id, since a
					// pending reply had no id to file it under.
					addChatMessageList(chatMessage);
					addReplyInfo(pending);
					showReplyInfo(replyId);
					break;
					
				case REPLY_FAILED :
					sendMessagePD.dismiss();
					CustomToast.showMessage(getApplication(), 
							getString(R.string.reply_failed));
					break;
				// Adds tempmsgcontent under the current reply id without rebuilding the list view.
				case UPDATE_MESSAGE_LIST:
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	    			String curdate1 = sdf1.format(new Date());
	    			ChatMessage chatmessage = new ChatMessage(-1, SessionManager.userProfile.id, CURRENT_REPLY_ID, curdate1, tempmsgcontent, "");
					addChatMessageList(chatmessage);
					break;
				default:
					break;
			}
		};
	};
    
    /**
     * Worker threads post through this Messenger, which wraps mHandler.
     */
    private Messenger mMessenger = new Messenger(mHandler);
    
    /**
     * For each UNREADED message of the current thread, starts one thread that reports it read. For
     * example, three messages with two unread start two threads. It runs on every onResume and
     * list update.
     */
    public void setMsgReaded() {
    	if (CURRENT_REPLY_ID > 0) {
    		LinkedList<ChatMessage> chatMessages = messageLists.get(CURRENT_REPLY_ID);
    		if (chatMessages != null && chatMessages.size() > 0) {
    			for (int i = 0; i < chatMessages.size(); i++) {
    				if (chatMessages.get(i).readed == ChatMessage.UNREADED) {
    					final ChatMessage message = chatMessages.get(i);
    					
    					new Thread() {
    						public void run() {
    							try {
    								SessionManager.getInstance().getCmdService().updateMessageStatus(message.id);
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
    
    /**
     * The header comes from the static replyInfo, not from replyId. If no messages exist for the
     * id, the list keeps whatever adapter it had.
     */
    private void showReplyInfo(int replyId)
    {
    	CURRENT_REPLY_ID = replyId;
    	showInfo(replyInfo);
    	
    	//显示回复信息
        //获取回复列表
        LinkedList<ChatMessage> chatMessages = messageLists.get(replyId);
        if(chatMessages!=null)
        {

			currentChatMessageListAdapter = new ChatMessageListAdapter(
					getApplication(), chatMessages, imgurl);
			chatMessagesLV.setAdapter(currentChatMessageListAdapter);
        }
        chatMessagesLV.setVisibility(View.VISIBLE);
    }
    
    private void showTmpReplyInfo()
    {
    	CURRENT_REPLY_ID = TMP_REPLY_ID;
    	showInfo(tmpReplyInfo);
    	chatMessagesLV.setVisibility(View.INVISIBLE);
    	
    }
    
    /**
     * The parameter hides the static field of the same name. requestDescription is kept in a field
     * for the description toggle, and the provides button listener is replaced on each call, with
     * the user id of this reply.
     */
    private void showInfo(ReplyInfo replyInfo)
    {
        String username = replyInfo.getUsername();
        String requestName = replyInfo.getRequestName();
        requestDescription = replyInfo.getRequestDescription();
        int requestTimeLeft = replyInfo.getRequestTimeLeft();
        int requestFinishState = replyInfo.getRequestFinishState();
        final int userid = replyInfo.getUserid();
    	
    	//如果用户名称为空，那么显示匿名
        if (username == null || username.length() == 0) 
        	username = getString(R.string.default_name);
        title.setText(username);
        
        //View other public provides
        viewprovideBtn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only a positive user id opens the other provides screen; otherwise a toast says
				// they cannot be shown.
				if (userid > 0) {
					Intent intent = new Intent();
					intent.setClass(SecondLevelChat.this, LookForOtherProvides.class);
					intent.putExtra(LookForOtherProvides.USER_ID, userid);
					startActivity(intent);
				}
				else {
					CustomToast.showMessage(getApplication(), getString(R.string.cannot_look_other_provides));
				}
			}
		});
       
        //显示请求名称
        requestNameTV.setText(requestName);
        
        //如果用户描述为空，那么显示为"无描述"
        if (requestDescription == null || requestDescription.length() == 0) 
        	requestDescription = getString(R.string.no_description);
        requestDescriptionTV.setText(requestDescription);

        //显示服务者承诺时间和服务者完成任务的时间
        if (requestTimeLeft < 0) //已经过期了,隐藏剩余的时间
        {
        	requestExptimeTV.setVisibility(View.GONE);
        	leftTimeHintTV.setVisibility(View.GONE);

        	if (requestFinishState == -1)
        		requestStateTV.setText(R.string.expired);
        	else if (requestFinishState > 0)
        		requestStateTV.setText(R.string.finished);
        	else
        		requestStateTV.setText(R.string.due_to_time);
        	requestStateTV.setVisibility(View.VISIBLE);
        }
        else //还没过期,显示剩余的时间
        {
        	requestExptimeTV.setVisibility(View.VISIBLE);
        	leftTimeHintTV.setVisibility(View.VISIBLE);
        	
        	// Before the deadline, state 0 shows only the time left. Any other state shows its
        	// text and hides the time views instead.
        	if(requestFinishState==0)//不显示提醒
        	{
        		requestStateTV.setVisibility(View.GONE);
        	}
        	else
        	{
        		//显示提醒
        		if (requestFinishState == -1)
            		requestStateTV.setText(R.string.expired);
            	else if (requestFinishState > 0)
            		requestStateTV.setText(R.string.finished);
        		requestStateTV.setVisibility(View.VISIBLE);
        		requestExptimeTV.setVisibility(View.GONE);
            	leftTimeHintTV.setVisibility(View.GONE);
        	}
        	
        	//求服务的剩余时间切换成天数的显示
        	int day = requestTimeLeft / 24;
        	String strExpTime = "";
        	int hours = requestTimeLeft - day * 24;
        	if (day != 0) {
        		strExpTime += day;
        		strExpTime += this.getResources().getText(R.string.day);
                requestExptimeTV.setText( strExpTime);
            }
            else if (hours != 0) {
            	strExpTime += hours;
            	strExpTime += this.getResources().getText(R.string.hour);
                requestExptimeTV.setText( strExpTime);
            }
            else
            {
            	requestExptimeTV.setText(getString(R.string.lesshours));
            }
        }
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		IS_SENDLEVELCHAT_RUNNING = false;
		// Unregisters from the session manager and tells the service with -1 that no peer chat is
		// open.
		SessionManager.getInstance().resetSecondLevelChatActivity();

		try {
			SessionManager.getInstance().getCmdService().informSecondLevelStatus(-1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reset so a later instance does not reuse this chat's reply state; kept when the screen
		// is only built again (turned), as the new one shows the same chat.
		if (isFinishing()) {
			tmpReplyInfo = null;
			replyInfo = null;
		}

	}
	
	 /**
	  * Called after a local message is added. In pending mode it does nothing, since no list
	  * exists yet.
	  */
	 public void updateChatMessageListView() {
	    	if (CURRENT_REPLY_ID != TMP_REPLY_ID) {
	    		setMsgReaded();
				LinkedList<ChatMessage> chatMessages = messageLists.get(CURRENT_REPLY_ID);
				currentChatMessageListAdapter = new ChatMessageListAdapter(getApplication(), chatMessages, imgurl);
				chatMessagesLV.setAdapter(currentChatMessageListAdapter);
	    		// The adapter is rebuilt on every update rather than notified.
	    		chatMessagesLV.setVisibility(View.VISIBLE);
	    	}
	    }
	 
	 @Override
		public void onResume() {
			super.onResume();
			try {
				// Each return to the foreground clears the service's notification and reports the
				// current thread's unread messages as read.
				SessionManager.getInstance().getCmdService().clearNotification();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			setMsgReaded();
			
			// Paired with the analytics agent's onPause below to track the session.
			MobclickAgent.onResume(this);  
		}
		
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
