/*
 * Shows a summary of a request or question before it is sent, and lets the user post it directly,
 * go back to edit it, or move on to choosing recipients. onCreate reads the request from intent
 * extras, builds styled text for the title and deadline, and wires the buttons. The type extra
 * chooses between the request flow (postRequest, ChooseProvider) and the consult flow
 * (postConsult, ChooseFriends). Service calls run on worker threads and report through mMessenger
 * to mHandler on the main thread, which dismisses the progress dialog and finishes with a result
 * code for the caller. A first-use hint overlay blocks the buttons until it is tapped.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.CommitResult;

public class ConfirmPost extends Activity {

	/**
	 * Result codes returned to the caller; POST_REQUEST_FAILED also carries the server's reason in
	 * the "ErrorNo" extra.
	 */
	static final int POST_REQUEST_FAILED = 1;
	static final int SHARE_ON_WEIBO_SUCCESSFULLY = 2;
	static final int SHARE_ON_WEIBO_FAILED = 3;
	static final int POST_CANCELED = 4;
	static final int POST_REQUEST_SUCCESSFULLY = 5;

	private int type;
	private TextView nameview;
	private TextView contentview;
	private TextView timeview;
	private TextView advpostview;

	private String name, content;
	private int time;
	private Button postbtn;
	private Button modifybtn;

	public static final int FLAG = 11;
	ProgressDialog postRequestPD;

	private ImageView hintbg;
	private ImageView advancehint;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// The error number goes back to the caller rather than being shown here; on the
			// exception path arg1 is 0.
			case POST_REQUEST_FAILED:
				postRequestPD.dismiss();
				int errNo = msg.arg1;
				Intent intent = new Intent();
				intent.putExtra("ErrorNo", errNo);
				setResult(POST_REQUEST_FAILED, intent);
				finish();
				break;

			case SHARE_ON_WEIBO_SUCCESSFULLY:
				CustomToast.showMessage(
						getApplication(),
						getResources().getString(R.string.share_successfully));
				break;

			case SHARE_ON_WEIBO_FAILED:
				CustomToast.showMessage(
						getApplication(),
						getResources().getString(R.string.share_failed));
				break;

			// Returns POST_REQUEST_SUCCESSFULLY with no data, so the caller can treat the request
			// as sent.
			case POST_REQUEST_SUCCESSFULLY:
				postRequestPD.dismiss();
				setResult(POST_REQUEST_SUCCESSFULLY, null);
				finish();

			default:
				break;
			}
		}
	};
	
	private Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Set from the "show" extra and forwarded as 1 or 0 to ChooseFriends and to postConsult.
	 */
	private boolean show;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configure_post);

		nameview = (TextView) findViewById(R.id.name_conf_textview);
		contentview = (TextView) findViewById(R.id.cont_conf_textview);
		timeview = (TextView) findViewById(R.id.time_conf_textview);
		advpostview = (TextView) findViewById(R.id.conf_advanced_post);
		postbtn = (Button) findViewById(R.id.conf_post_btn);
		modifybtn = (Button) findViewById(R.id.back_modify_btn);
		hintbg = (ImageView) findViewById(R.id.hint_bg_view3);
		advancehint = (ImageView) findViewById(R.id.advance_hint);
		Intent intent = getIntent();
		name = intent.getStringExtra("requestname");
		content = intent.getStringExtra("requestcontent");
		time = intent.getIntExtra("requestime", 0);
		// type defaults to PostRequest.CONSULT; every value other than COMMONREQUEST takes the
		// consult branches for display, posting and recipient choice.
		type = intent.getIntExtra("type", PostRequest.CONSULT);
		show=intent.getBooleanExtra("show", false);
		if (type == PostRequest.COMMONREQUEST) {
			advpostview.setText("选择商家");
			// Indices 0 to 3 get the grey 18sp prefix style and 3 to name.length()+3 the bold 30sp
			// blue name style, so the styling lines up with a three-character app name.
			String spandtext=getString(R.string.app_name)+name;
			SpannableString namespan = new SpannableString(spandtext);
			// 设置字体颜色
			Color c = new Color();
			c.rgb(110, 110, 110);
			namespan.setSpan(new ForegroundColorSpan(Color.rgb(110, 110, 110)), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 设置字体大小
			namespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(30, true), 3, name.length() + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new StyleSpan(Typeface.BOLD), 3, name.length() + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
			Color c1 = new Color();
			namespan.setSpan(
					new ForegroundColorSpan(Color.rgb(86, 167, 208)),
					3, name.length() + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			nameview.setText(namespan);

		} else {
			advpostview.setText("选择好友");
			// The fixed five-character prefix covers indices 0 to 5 and the question starts at 5;
			// a four-character name is styled over 5 to 9.
			String spandtext="我想要问："+name;
			SpannableString namespan = new SpannableString(spandtext);
			// 设置字体颜色
			Color c = new Color();
			c.rgb(110, 110, 110);
			namespan.setSpan(new ForegroundColorSpan(Color.rgb(110, 110, 110)), 0, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 设置字体大小
			namespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(30, true), 5, name.length() + 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new StyleSpan(Typeface.BOLD), 5, name.length() + 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
			Color c1 = new Color();
			namespan.setSpan(
					new ForegroundColorSpan(Color.rgb(86, 167, 208)),
					5, name.length() + 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			nameview.setText(namespan);

		}
		// A null or empty description falls back to the no_description_found string.
		if(content==null||content.length()==0)
		contentview.setText("详情："+getString(R.string.no_description_found));
		else
		contentview.setText("详情："+content);
		Color contentColor = new Color();
		contentview.setTextColor(Color.rgb(110, 110, 110));
		// Under 24 hours the deadline is shown in hours; otherwise it is shown in whole days with
		// the remainder dropped, so 30 hours shows 1 and 72 shows 3.
		if(time<24)
		{
			// The fixed lead-in is 8 characters, so 0 to 8 and the last three characters are grey
			// 18sp, and 8 to length-3 is bold 30sp blue; for time 5 the text has 14 characters and
			// 8 to 11 is highlighted.
			String word="您需要您的需求在"+time+"小时内完成";
			SpannableString wordspan = new SpannableString(word);
			// 设置字体颜色
			Color c = new Color();
			c.rgb(110, 110, 110);
			wordspan.setSpan(new ForegroundColorSpan(Color.rgb(110, 110, 110)), 0, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 设置字体大小
			wordspan.setSpan(new AbsoluteSizeSpan(18, true), 0, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color c1 = new Color();
			wordspan.setSpan(
					new ForegroundColorSpan(Color.rgb(110, 110, 110)),
					word.length() - 3, word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new AbsoluteSizeSpan(18, true), word.length() - 3, word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new AbsoluteSizeSpan(30, true), 8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new StyleSpan(Typeface.BOLD), 8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
			Color c2 = new Color();
			wordspan.setSpan(
					new ForegroundColorSpan(Color.rgb(86, 167, 208)),
					8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timeview.setText(wordspan);
		}
		else{
			int day=time/24;
			// Same layout with a four-character suffix; for 72 hours day is 3, the text has 13
			// characters and 8 to 10 is highlighted.
			String word="您需要您的需求在"+day+"天内完成";
			SpannableString wordspan = new SpannableString(word);
			// 设置字体颜色
			Color c = new Color();
			c.rgb(110, 110, 110);
			wordspan.setSpan(new ForegroundColorSpan(Color.rgb(110, 110, 110)), 0, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 设置字体大小
			wordspan.setSpan(new AbsoluteSizeSpan(18, true), 0, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color c1 = new Color();
			wordspan.setSpan(
					new ForegroundColorSpan(Color.rgb(110, 110, 110)),
					word.length() - 3, word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new AbsoluteSizeSpan(18, true), word.length() - 3, word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new AbsoluteSizeSpan(30, true), 8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordspan.setSpan(new StyleSpan(Typeface.BOLD), 8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
			Color c2 = new Color();
			wordspan.setSpan(
					new ForegroundColorSpan(Color.rgb(86, 167, 208)),
					8, word.length() - 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timeview.setText(wordspan);
		}
		modifybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The modify button goes through onBackPressed, so it also returns POST_CANCELED.
				onBackPressed();
			}
		});

		postbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Posting needs a mobile number that passes Util.isMobileNum; otherwise Register
				// opens and nothing is posted.
				if (SessionManager.mobile != null
						&& Util.isMobileNum(SessionManager.mobile)) {
					postRequest();

				} else {
					Intent intent = new Intent();
					intent.setClass(ConfirmPost.this, Register.class);
					startActivity(intent);
				}

			}
		});

		advpostview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing recipients needs a network connection. The branches differ in target
				// activity, in the pay extra (a String "0" for ChooseProvider, an int 0 for
				// ChooseFriends) and in request code (ChooseProvider.FLAG or 12).
				if (!Util.isNetworkEnabled(getApplication())) {
					CustomToast.showMessage(getApplication(),
							getString(R.string.network_not_enabled));
				} else {

					Intent intent = new Intent();
					if (type == PostRequest.COMMONREQUEST) {

						intent.setClass(ConfirmPost.this,
								ChooseProvider.class);
						intent.putExtra(ChooseProvider.NameTAG, name);
						intent.putExtra(ChooseProvider.PayTAG, "0");
						intent.putExtra(ChooseProvider.TimeTAG, time);
						intent.putExtra(ChooseProvider.DescriptionTAG,
								content);
						intent.setClass(ConfirmPost.this,
								ChooseProvider.class);
						startActivityForResult(intent, ChooseProvider.FLAG);
					} else {
						intent.setClass(ConfirmPost.this,
								ChooseFriends.class);
						intent.putExtra("reqName", name);
						intent.putExtra("reqPay", 0);
						intent.putExtra("reqTime", time);
						intent.putExtra("reqDescription",
								content);
						if(show)
						intent.putExtra("show",1);
						else
						intent.putExtra("show",0);
						intent.setClass(ConfirmPost.this,
								ChooseFriends.class);
						startActivityForResult(intent,
								12);
					}
				}
			}
		});
		// While the hint is pending, the three controls ignore clicks. Tapping the hint hides it
		// and its background, re-enables the controls, clears the SessionManager flag and stores
		// false through Config.
		if (SessionManager.showadvancehint) {
			modifybtn.setClickable(false);
			postbtn.setClickable(false);
			advpostview.setClickable(false);
			advancehint.setClickable(true);
			advancehint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					advancehint.setVisibility(View.GONE);
					hintbg.setVisibility(View.GONE);
					modifybtn.setClickable(true);
					postbtn.setClickable(true);
					advpostview.setClickable(true);
					SessionManager.showadvancehint = false;
					Config.getmInstance().PBool("ShowAdvanceHint", false);
				}
			});
		} else {
			advancehint.setVisibility(View.GONE);
			hintbg.setVisibility(View.GONE);
		}

	}

	/**
	 * Re-checks the network, prefixes the app name for common requests, shows the progress dialog
	 * and posts on a worker thread; the last argument is null where ChooseProvider passes the
	 * chosen phone numbers.
	 */
	private void postRequest() {
		if (!Util.isNetworkEnabled(getApplication())) {
			CustomToast.showMessage(getApplication(),
					getString(R.string.network_not_enabled));
		} else {
			// Rewrites the name field before posting; charAt(0) throws on an empty name.
			if (name.charAt(0) != '我') {
				if(type==PostRequest.COMMONREQUEST)
					name = getString(R.string.app_name).concat(name);
			}

			postRequestPD = CustomProgressDialog
					.showForCmdPost(this);
			if(type==PostRequest.COMMONREQUEST){
			new Thread() {

				@Override
				public void run() {

					try {
						CommitResult result = SessionManager.getInstance()
								.getCmdService()
								.postRequest(name, "0",
										time, content,SessionManager.current_latitude_d,
										SessionManager.current_longitude_d,null);

						// Reason 0 is success; any other reason goes in arg1 and becomes the
						// ErrorNo extra.
						int reason = result.reason;

						if (reason == 0) {

							Message message = new Message();
							message.what = POST_REQUEST_SUCCESSFULLY;
							mMessenger.send(message);
						} else {

							Message message = new Message();
							message.arg1 = reason;
							message.what = POST_REQUEST_FAILED;
							mMessenger.send(message);
						}

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
					}
				}
			}.start();
			}else{
				// Converts show to the 1 or 0 that postConsult takes as an int.
				final int i=show?1:0;
				new Thread() {

					@Override
					public void run() {

						try {
							CommitResult result = SessionManager.getInstance()
									.getCmdService()
									.postConsult(name, "0",
											time, content,SessionManager.current_latitude_d,
											SessionManager.current_longitude_d,i,null);

							int reason = result.reason;

							if (reason == 0) {
								Message message = new Message();
								message.what = POST_REQUEST_SUCCESSFULLY;
								mMessenger.send(message);
							} else {
								Message message = new Message();
								message.arg1 = reason;
								message.what = POST_REQUEST_FAILED;
								mMessenger.send(message);
							}

						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
						}
					}
				}.start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Passes success through when ChooseProvider returns SUCCESS_RESULT_CODE or the request
		// code is 2, so this activity's caller also gets POST_REQUEST_SUCCESSFULLY; any other
		// result leaves this screen open.
		if (resultCode == ChooseProvider.SUCCESS_RESULT_CODE || requestCode == 2) {
			setResult(POST_REQUEST_SUCCESSFULLY, null);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(POST_CANCELED, null);
		finish();

	}

	@Override
	public void onDestroy() {
		setResult(POST_CANCELED, null);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume and pause is reported to MobclickAgent as an analytics call.
		MobclickAgent.onResume(this);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
