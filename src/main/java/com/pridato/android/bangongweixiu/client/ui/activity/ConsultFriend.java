/*
 * Collects a consult title, description, expiry choice and a visibility flag from the screen, and
 * posts them through the session's command service to the friend named in the launching intent.
 * onCreate reads the friend extras, wires the buttons and sets a default expiry. The expiry dialog
 * and the checkbox update timeselect and show, which the send listener reads later. Sending checks
 * the title, shows a progress dialog and calls postConsult on a background thread. The outcome is
 * posted as a message to a handler on the main thread, which dismisses the dialog and closes the
 * activity.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;

/**
 * The Class ConsultFriend is an Activity to send a consult to a friend.
 */
public class ConsultFriend extends Activity{
	private static final String TAG=ConsultFriend.class.getSimpleName();
	
	/** The title. */
	private TextView title;
	
	/** The editname. */
	private EditText editname;
	
	/** The editdes. */
	private EditText editdes;
	
	/** The backbtn. */
	private Button backbtn;
	
	/** The timebtn. */
	private Button timebtn;
	
	/** The sendbtn. */
	private Button sendbtn;
	
	/** The check box. */
	private CheckBox checkBox;
	
	/** The consult name. */
	private String consultname;
	
	/** The consult des. */
	private String consultdec;
	
	/** The exptime hours. */
	private int[] exptimeHours;
	
	/** The timeselect. */
	private int timeselect;
	
	/** The show. */
	private int show;
	
	/** The send consult pd. */
	ProgressDialog sendConsultPD;
	
	/** The friend id. */
	private String friendid, 
		/** The friend name. */
		friendname,
		/** The friend phone number. */
		friendphonenumber;
	
	/** The Constant SEND_CONSULT_SUCCESSFULLY. */
	private final int SEND_CONSULT_SUCCESSFULLY=1;
	
	/** The Constant SEND_CONSULT_FAILED. */
	private final int SEND_CONSULT_FAILED=2;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_friend);
				
		editname=(EditText)findViewById(R.id.edit_friend_consult_name);
		editdes=(EditText)findViewById(R.id.edit_consult_friend_description);
		backbtn=(Button)findViewById(R.id.consult_friend_btn_back);
		timebtn=(Button)findViewById(R.id.btn_set_consult_expired);
		sendbtn=(Button)findViewById(R.id.send_consult_btn);
				
		backbtn.setOnClickListener(onBackListener);
		timebtn.setOnClickListener(onTimeListener);
		sendbtn.setOnClickListener(onSendConsultListener);
		checkBox=(CheckBox)findViewById(R.id.post_consult_checkbox);
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
		// setChecked(false) on a box that is already unchecked does not fire the listener, which
		// is why show is also set to 0 explicitly below.
		checkBox.setChecked(false);
		
		Intent intent=getIntent();
		// Any of these extras may be absent and come back as null. The send step joins friendid
		// and friendphonenumber as they are, so a missing pair is sent as "null<->null".
		friendid=intent.getStringExtra("friendid");
		friendname=intent.getStringExtra("friendname");
		friendphonenumber=intent.getStringExtra("friendphonenumber");
		title=(TextView)findViewById(R.id.consult_friend_title);
		// The friend's name is put after a fixed prefix only when it is non-empty; otherwise a
		// fixed title is shown.
		if(friendname!=null&&friendname.length()>0)
			title.setText("咨询"+friendname);
		else
			title.setText("发送咨询");
		show=0;
		// timeselect indexes both expiry arrays loaded below. The value 7 picks the eighth entry
		// as the default, so both arrays need at least eight items.
		timeselect=7;
		
		// The hours array and the label array must be parallel: the dialog picks an index into the
		// labels, and the send step reads the hours at that same index.
		exptimeHours=getResources().getIntArray(R.array.expired_items_in_hour);
		String[] exptimeItems= getResources().getStringArray(R.array.select_expired_items);
		timebtn.setText(exptimeItems[timeselect]);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	public void onResume(){
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/** The handler. */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			// msg.what carries the outcome code from the send thread; on failure, arg1 carries the
			// server's reason code.
			switch(msg.what){
			case SEND_CONSULT_SUCCESSFULLY:
				sendConsultPD.dismiss();
				finish();
				break;
			// Both outcomes dismiss the progress dialog and close the activity; a failure shows why.
			case SEND_CONSULT_FAILED:
				sendConsultPD.dismiss();
				// When the send thread hit an exception, the message was sent with
				// sendEmptyMessage, so arg1 is 0 here.
				int errNo=msg.arg1;
				CustomToast.showMessage(getApplication(), SessionManager.errorMessages.getErrMsg(errNo));
				finish();
				break;
			default:
				break;
			}
		}
	};//handler
	
	/** The m messenger. */
	private Messenger mMessenger=new Messenger(handler);
	
	/** The on back listener. */
	private View.OnClickListener onBackListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onBackPressed();			
		}
	};
	
	/** The on time listener. */
	private View.OnClickListener onTimeListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert=new AlertDialog.Builder(ConsultFriend.this);
			// The dialog lists the same label array as onCreate. Choosing item which updates the
			// button text and timeselect, so the next send uses exptimeHours[which]. Dismissing
			// the dialog keeps the previous choice.
			Dialog dialog=alert.setTitle(R.string.select_expired_time).setItems(R.array.select_expired_items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] items=getResources()
						.getStringArray(R.array.select_expired_items);
					timebtn.setText(items[which]);
					timeselect=which;					
				}
			}).create();
			dialog.show();
		}
	};
	
	/** The on send consult listener. */
	private View.OnClickListener onSendConsultListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final Animation shakeAnimation=AnimationUtils.loadAnimation(getApplication(), R.anim.shake);
			consultname=editname.getText().toString();
			// A blank or spaces-only title is rejected by shaking and focusing the field, with no
			// message. The length limit below counts the untrimmed text, so surrounding spaces
			// count toward it.
			if(consultname.trim().length()==0){
				editname.startAnimation(shakeAnimation);
				editname.requestFocus();
			}
			else if(consultname.length()> Util.REQNAMELENGTH){
				editname.startAnimation(shakeAnimation);
				editname.requestFocus();
				CustomToast.showMessage(getApplication(), getString(R.string.reqname_is_too_long));
			}else
			{
			consultdec=editdes.getText().toString();
			// The dialog stays up until the handler dismisses it on either outcome.
			sendConsultPD=CustomProgressDialog.showForCstSend(ConsultFriend.this);
			
			// The service call runs off the main thread. Its result comes back through mMessenger
			// to handler, which runs on the main thread that created it.
			new Thread(){
				@Override
				public void run() {					
					try {
						// exptimeHours[timeselect] turns the chosen label into hours, and show is
						// 0 or 1 from the checkbox. For example, friendid "42" and phone "100" are
						// sent as "42<->100" in the last argument.
						CommitResult cr=SessionManager.getInstance().getCmdService().postConsult(consultname, "0",exptimeHours[timeselect],
																								  consultdec, SessionManager.current_latitude_d, 
																								  SessionManager.current_longitude_d, show, 
																								  friendid+"<->"+friendphonenumber);
						// A reason of 0 means success. Any other value is forwarded in arg1 so the
						// handler can look up its error text.
						int result=cr.reason;
						if(result==0){
							Message successMsg=new Message();
							successMsg.what=SEND_CONSULT_SUCCESSFULLY;
							mMessenger.send(successMsg);
						}else{
							Message failedMsg=new Message();
							failedMsg.arg1=result;
							failedMsg.what=SEND_CONSULT_FAILED;
							mMessenger.send(failedMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, whether from the service call or from sending the
						// message, ends in the failure branch with arg1 left at 0.
						handler.sendEmptyMessage(SEND_CONSULT_FAILED);
					}
				}//run
			}.start();
			}
		}
	};
	
	/** The on checked change listener. */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// show is read by the send thread when it calls postConsult, so the box's state at
			// send time is what counts.
			if(isChecked)
				show=1;
			else
				show=0;
		}
	};
}
