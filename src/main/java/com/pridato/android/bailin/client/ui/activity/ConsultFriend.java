/*
 * Lets the user write a consultation addressed to one friend, pick how long it stays open and
 * whether it is shown publicly, and post it. onCreate reads the friend's id, name and phone number
 * from the launching Intent, wires the buttons and checkbox, and defaults the expiry choice to
 * index 7. The expiry dialog and the checkbox listener write timeselect and show, which the send
 * listener reads when it posts. Posting runs on a background thread through the session's command
 * service; the outcome returns as a Message through mMessenger to the handler, which dismisses the
 * progress dialog and closes the screen on success and on failure alike.
 */
package com.pridato.android.bailin.client.ui.activity;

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
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.CommitResult;

public class ConsultFriend extends Activity{

	private static final String TAG=ConsultFriend.class.getSimpleName();

	private EditText editname;

	private EditText editdes;


	private String consultname;

	private String consultdec;

	private String friendname;

	private String friendphonenumber;

	private String friendid;
	
	private Button timebtn;

	private Button sendbtn;

	private Button backbtn;

	private TextView title;

	private CheckBox checkBox;

	/**
	 * Index into both expiry resource arrays: the same index picks the button label and the hours
	 * value, so the two arrays must stay in the same order and length.
	 */
	private int timeselect;

	/**
	 * Hours for each expiry choice, read once in onCreate and indexed by timeselect when posting.
	 */
	private int[] exptimeHours;

	/**
	 * Visibility flag sent with the consult: 1 while the checkbox is checked, 0 otherwise.
	 */
	private int show;

	/**
	 * Created by the send listener before the worker thread starts; the handler dismisses it, so
	 * it is already set by the time any result message arrives.
	 */
	ProgressDialog sendConsultPD;

	/*final messages*/
	private final int SEND_CONSULT_SUCCESSFULLY=1;

	/**
	 * Message codes shared by the worker thread and the handler; they only need to differ from
	 * each other.
	 */
	private final int SEND_CONSULT_FAILED=2;

	private Handler handler = new Handler() {

		@Override

		public void handleMessage(Message msg) {

			// The handler is created with the activity, so this runs on the main thread, where
			// dismissing the dialog and finishing are allowed.
			switch (msg.what) {

			case SEND_CONSULT_SUCCESSFULLY:

				sendConsultPD.dismiss();
				finish();

				break;

			case SEND_CONSULT_FAILED:
				sendConsultPD.dismiss();
				// arg1 carries the non-zero reason code from the post result, which
				// SessionManager's error table turns into the toast text.
				int errNo = msg.arg1;
				CustomToast.showMessage(ConsultFriend.this.getApplication(), SessionManager.errorMessages.getErrMsg(errNo));
				finish();
				break;

			}

		};

	};

	/**
	 * Wraps the handler so the worker thread can hand results back; send() queues the Message on
	 * the handler's own thread.
	 */
	private Messenger mMessenger = new Messenger(handler);



	@Override

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.consult_friend);

		editname = (EditText)findViewById(R.id.edit_friend_consult_name);

		editdes = (EditText)findViewById(R.id.edit_consult_friend_description);

		backbtn = (Button)findViewById(R.id.consult_friend_btn_back);

		timebtn = (Button)findViewById(R.id.btn_set_consult_expired);

		sendbtn = (Button)findViewById(R.id.send_consult_btn);

		backbtn.setOnClickListener(onBackListener);

		timebtn.setOnClickListener(onTimeListener);

		sendbtn.setOnClickListener(onSendConsultListener);

		checkBox = (CheckBox)findViewById(R.id.post_consult_checkbox);

		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

		// The listener is already attached, but CompoundButton only calls it when the state
		// changes, so show is also set explicitly below.
		checkBox.setChecked(false);

		Intent intent = getIntent();

		friendid = intent.getStringExtra("friendid");

		friendname = intent.getStringExtra("friendname");

		friendphonenumber = intent.getStringExtra("friendphonenumber");

		title = (TextView)findViewById(R.id.consult_friend_title);

		// A null or empty friend name falls back to the generic send title.
		if(friendname!=null&&friendname.length()>0){

			title.setText("咨询"+friendname);

		}else

			title.setText("发送咨询");

		show=0;

		// Default expiry index; both expiry arrays need at least eight entries or the lookups
		// below and in the send listener fail with an index error.
		timeselect=7;

		exptimeHours = getResources().getIntArray(R.array.expired_items_in_hour);

		String[] exptimeItems = getResources().getStringArray(R.array.select_expired_items);

		timebtn.setText(exptimeItems[timeselect]);


	}



	@Override

	public void onResume(){

		super.onResume();

		MobclickAgent.onResume(this);

	}

	@Override

	public void onPause(){

		super.onPause();

		MobclickAgent.onPause(this);



	}



	private View.OnClickListener onBackListener = new View.OnClickListener() {

		@Override

		public void onClick(View v) {

			// Delegates to the platform back handling, which by default finishes the activity.
			onBackPressed();

		}

	};



	private View.OnClickListener onTimeListener = new View.OnClickListener() {



		@Override

		public void onClick(View v) {

			// The dialog lists the same label array as the button; dismissing it without picking
			// an item leaves timeselect and the label unchanged.
			Dialog dialog = new AlertDialog.Builder(ConsultFriend.this)

			.setTitle(R.string.select_expired_time)

			.setItems(

					R.array.select_expired_items,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,

								int which) {

							// The array is read again here because the listener gets only the
							// chosen position, not the label.
							String[] items = getResources()



							.getStringArray(

									R.array.select_expired_items);

							timebtn.setText(items[which]);

							timeselect = which;

						}

					}).create();

			dialog.show();



		}

	};



	private View.OnClickListener onSendConsultListener = new View.OnClickListener() {



		@Override

		public void onClick(View v) {

			// One shake animation is loaded per click and applied to the name field whenever
			// validation fails.
			final Animation shakeAnimation = AnimationUtils.loadAnimation(

					ConsultFriend.this.getApplication(), R.anim.shake);

			consultname = editname.getText().toString();

			// An empty or whitespace-only name is rejected with just the shake and focus, no
			// toast.
			if (consultname.trim().length() == 0) {

				editname.startAnimation(shakeAnimation);

				editname.requestFocus();

			} else if (consultname.length() > Util.REQNAMELENGTH) {

				editname.startAnimation(shakeAnimation);

				editname.requestFocus();

				CustomToast.showMessage(ConsultFriend.this.getApplication(),
						getString(R.string.reqname_is_too_long));



			} else {

				// The description is not validated and may be empty.
				consultdec = editdes.getText().toString();

				sendConsultPD = CustomProgressDialog.showForCstSend(ConsultFriend.this);

				// The remote post runs off the main thread; results come back only through
				// messages, never by touching views here.
				new Thread() {

					public void run() {

						try {

							// Sends the name, a fixed "0", the hours for the chosen expiry, the
							// description, the session's current latitude and longitude, the
							// visibility flag, and the friend's id and phone joined by "<->", e.g.
							// id 42 and phone 5550100 give "42<->5550100".
							CommitResult result = SessionManager.getInstance()
							.getCmdService().postConsult(
									consultname,

									"0", exptimeHours[timeselect],
									consultdec,

									SessionManager.current_latitude_d,

									SessionManager.current_longitude_d,

									show, friendid+"<->"+friendphonenumber);

							int reason = result.reason;

							// A reason of 0 means the post succeeded; any other value is forwarded
							// to the handler as the error code.
							if (reason == 0) {

								Message msg = new Message();

								msg.what = SEND_CONSULT_SUCCESSFULLY;

								mMessenger.send(msg);

							} else{

								Message msg = new Message();
								msg.arg1 = reason;
								msg.what = SEND_CONSULT_FAILED;
								mMessenger.send(msg);
							}

						} catch (Exception e) {

							// Any exception, including one from reading the result, is reported as
							// a failure through the handler; sendEmptyMessage leaves arg1 at 0.
							e.printStackTrace();
							handler.sendEmptyMessage(SEND_CONSULT_FAILED);

						}

					}

				}.start();

			}

		}

	};



	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {



		@Override

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Only the flag is stored here; it takes effect at the next send.
			if(isChecked){

				show=1;

			}else

				show=0;

		}

	};



}
