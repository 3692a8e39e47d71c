/*
 * Shows a final summary of either a repair request (type 0) or a question (any other type), and
 * sends it. onCreate reads the request from the intent, builds the styled name, detail and
 * deadline texts, and wires three actions: go back, post directly, or take an advanced path that
 * opens ChooseProvider or ChooseFriends for a result. postRequest runs the service call on a
 * background thread that reports through mMessenger to mHandler; the handler dismisses the
 * progress dialog, sets a result code and finishes. While the hint overlay is up, the three
 * actions can't be clicked; tapping the hint clears it in SessionManager and stores
 * ShowAdvanceHint as false through Config.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;

public class ConfirmPost extends Activity {
	private TextView nameview;
	private TextView contentview;
	private TextView timeview;
	private TextView advpostview;
	private Button postbtn;
	private Button modifybtn;
	private ImageView advancehint;
	private ImageView hintbg;
	/**
	 * Request data from the launching intent. For repair posts, postRequest may add the tab_post
	 * prefix to name. time is in hours.
	 */
	private String name;
	private String content;
	private int time;
	/**
	 * 0 selects the repair path; if the extra is missing it defaults to 1, the question path.
	 */
	private int type;
	public static final int FLAG = 11;
	/**
	 * Sent to postConsult, and to ChooseFriends, as 1 or 0.
	 */
	private boolean show;
	/**
	 * These are message codes for mHandler and also this activity's result codes. A failed post
	 * finishes with 1, a success with 5, and back with 4.
	 */
	static final int POST_REQUEST_FAILED = 1;
	static final int SHARE_ON_WEIBO_SUCCESSFULLY = 2;
	static final int SHARE_ON_WEIBO_FAILED = 3;
	static final int POST_CANCELED = 4;
	static final int POST_REQUEST_SUCCESSFULLY = 5;
	ProgressDialog postRequestPD;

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
		// Deadline in hours; if the extra is missing it is 0, which takes the hour branch below.
		time = intent.getIntExtra("requestime",0);
		type = intent.getIntExtra("type",1);
		show = intent.getBooleanExtra("show", false);
		SpannableString namespan;
		SpannableString timespan;
		String reqtime;
		if (type==0) {// post
			advpostview.setText("选择商家");
			// The spans assume the tab_post text is three characters long. Indices 0 to 3 make the
			// prefix gray at 18sp, and 3 to 3+name.length() make the name bold, blue and 30sp.
			String n = getString(R.string.tab_post) + name;
			namespan = new SpannableString(n);
			Color color = new Color();
			int rgb = color.rgb(110, 110, 110);
			namespan.setSpan(new ForegroundColorSpan(rgb), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(30, true), 3, 3 + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color2 = new Color();
			int rgb2 = color2.rgb(86, 167, 208);
			namespan.setSpan(new ForegroundColorSpan(rgb2), 3, 3 + name.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameview.setText(namespan);
		} else {// consult
			advpostview.setText("选择好友");
			// The fixed prefix "我想要问：" is five characters long, so here the name's spans start at
			// index 5.
			String n = "我想要问："+name;
			namespan = new SpannableString(n);
			Color color = new Color();
			int rgb = color.rgb(110, 110, 110);
			namespan.setSpan(new ForegroundColorSpan(rgb), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new AbsoluteSizeSpan(30, true), 5, 5 + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			namespan.setSpan(new StyleSpan(Typeface.BOLD), 5, 5 + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color2 = new Color();
			int rgb2 = color2.rgb(86, 167, 208);
			namespan.setSpan(new ForegroundColorSpan(rgb2), 5, 5 + name.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameview.setText(namespan);
		}
		if (content == null || content.length() == 0) {
			contentview.setText("详情：" + getString(R.string.no_description_found));
		} else {
			contentview.setText("详情：" + content);
		}
		Color color3 = new Color();
		contentview.setTextColor(color3.rgb(110, 110, 110));
		// Under 24 hours the deadline is shown in hours. Otherwise it is shown in whole days by
		// integer division, so 30 hours shows 1 day and 72 shows 3.
		if (time < 24) {//小时
			reqtime = "您需要您的需求在"+time+"小时内完成";
			timespan = new SpannableString(reqtime);
			Color color4 = new Color();
			int rgb4 = color4.rgb(110, 110, 110);
			// Index 8 is the end of the fixed eight-character lead text, which is styled gray at
			// 18sp. The last three characters get the same style, and the part between them is
			// bold, blue and 30sp.
			timespan.setSpan(new ForegroundColorSpan(rgb4), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color5 = new Color();
			int rgb5 = color5.rgb(110, 110, 110);
			timespan.setSpan(new ForegroundColorSpan(rgb5), reqtime.length()-3, reqtime.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(18, true), reqtime.length()-3, reqtime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(30, true),8, reqtime.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new StyleSpan(Typeface.BOLD), 8, reqtime.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color6 = new Color();
			int rgb6 = color6.rgb(86, 167, 208);
			timespan.setSpan(new ForegroundColorSpan(rgb6), 8, reqtime.length()-3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timeview.setText(timespan);
		} else {//天
			// For example, 72 hours gives "您需要您的需求在3天内完成", which has length 13. The bold span then
			// runs from 8 to 10 and the gray tail from 10 to 13.
			int timeinday=time/24;
			reqtime = "您需要您的需求在"+timeinday+"天内完成";
			timespan = new SpannableString(reqtime);
			Color color4 = new Color();
			int rgb4 = color4.rgb(110, 110, 110);
			timespan.setSpan(new ForegroundColorSpan(rgb4), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(18, true), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color5 = new Color();
			int rgb5 = color5.rgb(110, 110, 110);
			timespan.setSpan(new ForegroundColorSpan(rgb5), reqtime.length()-3, reqtime.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(18, true), reqtime.length()-3, reqtime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new AbsoluteSizeSpan(30, true),8, reqtime.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timespan.setSpan(new StyleSpan(Typeface.BOLD), 8, reqtime.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Color color6 = new Color();
			int rgb6 = color6.rgb(86, 167, 208);
			timespan.setSpan(new ForegroundColorSpan(rgb6), 8, reqtime.length()-3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timeview.setText(timespan);
		}
		modifybtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		postbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Posting needs a mobile number that Util.isMobileNum accepts. Otherwise Register
				// opens and nothing is sent.
				if (SessionManager.mobile == null
						|| !Util.isMobileNum(SessionManager.mobile)) {
					Intent intent = new Intent();
					intent.setClass(ConfirmPost.this,Register.class);
					startActivity(intent);
				} else {
					postRequest();
				}
			}
		});
		advpostview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both advanced paths are blocked without a network, the same check postRequest
				// makes.
				if (!Util.isNetworkEnabled(getApplication())) {
					CustomToast.showMessage(getApplication(),
							getString(R.string.network_not_enabled));
				} else {
					Intent it = new Intent();
					if (type == 0) {
						it.setClass(ConfirmPost.this, ChooseProvider.class);
						it.putExtra(ChooseProvider.NameTAG, name);
						// ChooseProvider reads pay with getStringExtra, so it is put in as the
						// string "0".
						it.putExtra(ChooseProvider.PayTAG, "0");
						it.putExtra(ChooseProvider.TimeTAG, time);
						it.putExtra(ChooseProvider.DescriptionTAG, content);
						it.setClass(ConfirmPost.this, ChooseProvider.class);
						// When ChooseProvider finishes after a successful post, it returns result
						// code 2 to onActivityResult.
						startActivityForResult(it,
								ChooseProvider.FLAG);
					} else {
						it.setClass(ConfirmPost.this, ChooseFriends.class);
						it.putExtra("reqName", name);
						it.putExtra(ChooseProvider.PayTAG, 0);
						it.putExtra(ChooseProvider.TimeTAG, time);
						it.putExtra(ChooseProvider.DescriptionTAG, content);
						if (show){
							it.putExtra("show", 1);
						}else {
							it.putExtra("show", 0);
						}
						it.setClass(ConfirmPost.this, ChooseFriends.class);
						startActivityForResult(it,
								12);
					}
				}
			}
		});
		//高级提问或报修弹出提示泡泡
		if (SessionManager.showadvancehint) {
			// While the hint is showing, the three actions are made unclickable, so the user must
			// tap the hint first; that tap hides it and makes them clickable again.
			modifybtn.setClickable(false);
			postbtn.setClickable(false);
			advpostview.setClickable(false);
			advancehint.setClickable(true);
			advancehint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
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

	private void postRequest() {
		// Without a network, nothing is sent and no dialog appears.
		if (!Util.isNetworkEnabled(getApplication())) {
			CustomToast.showMessage(getApplication(),
					getString(R.string.network_not_enabled));
		} else {
			// Only repair posts get the tab_post prefix, and only when name doesn't already start
			// with '我'. The field itself is changed, so the thread sends the prefixed name.
			if (name.charAt(0) != '我' && type==0) {
			name = getString(R.string.tab_post) + name;
		}
		// The dialog is shown before either thread starts. mHandler dismisses it on both success
		// and failure, so it is already set when any message arrives.
		postRequestPD = CustomProgressDialog.showForCmdPost(ConfirmPost.this);
		if (type == 0) {
			new Thread() {
				public void run() {
					try {
						// The last argument is null, so a direct post names no providers, unlike
						// the phone list that ChooseProvider sends.
						CommitResult result = SessionManager
								.getInstance()
								.getCmdService()
								.postRequest(
										name,
										"0",
										time,
										content,
										SessionManager.current_latitude_d,
										SessionManager.current_longitude_d,
										null);
						// A reason of 0 means success; any other value goes in arg1 and reaches
						// the caller as the ErrorNo extra.
						int err = result.reason;
						if (err == 0) {
							Message msg = new Message();
							msg.what = POST_REQUEST_SUCCESSFULLY;
							mMessenger.send(msg);
						} else {
							Message msg = new Message();
							msg.arg1 = err;
							msg.what = POST_REQUEST_FAILED;
							mMessenger.send(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception here, including one from reading reason on a null result,
						// sends a bare message, so ErrorNo arrives as 0.
						mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
					}
				};
			}.start();
		} else {
			int sendtoothers;
			if (show) sendtoothers=1;
			else sendtoothers=0;
			// Copied into a final local so the anonymous thread can capture it.
			final int i = sendtoothers;
			new Thread() {
				public void run() {
					try {
						CommitResult result = SessionManager
								.getInstance()
								.getCmdService()
								.postConsult(
										name,
										"0",
										time,
										content,
										SessionManager.current_latitude_d,
										SessionManager.current_longitude_d,
										i,
										null);
						int err = result.reason;
						if (err == 0) {
							Message msg = new Message();
							msg.what = POST_REQUEST_SUCCESSFULLY;
							mMessenger.send(msg);
						} else {
							Message msg = new Message();
							msg.arg1 = err;
							msg.what = POST_REQUEST_FAILED;
							mMessenger.send(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
					}
				};
			}.start();
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes with success when ChooseProvider returned 2 or when the request code is 2. Any
		// other result leaves this screen open.
		if (resultCode==ChooseProvider.SUCCESS_RESULT_CODE || requestCode==2) {
        	setResult(POST_REQUEST_SUCCESSFULLY, null);
        	finish();
        }
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case POST_REQUEST_FAILED: {
				// Hands the reason code to the caller as the ErrorNo extra with result code 1,
				// then closes.
				postRequestPD.dismiss();
				int errNo = msg.arg1;
				Intent intent=new Intent();
				intent.putExtra("ErrorNo", errNo);
				setResult(ConfirmPost.POST_REQUEST_FAILED,intent);
				finish();
				break;
			}
			case SHARE_ON_WEIBO_SUCCESSFULLY: {
				CustomToast.showMessage(getApplication(),
						getResources().getString(R.string.share_successfully));
				break;
			}
			case SHARE_ON_WEIBO_FAILED: {
				CustomToast.showMessage(getApplication(),
						getResources().getString(R.string.share_failed));
				break;
			}
			case POST_REQUEST_SUCCESSFULLY: {
				postRequestPD.dismiss();
				setResult(POST_REQUEST_SUCCESSFULLY, null);
				finish();
				break;
			}
			}
		}
	};

	/**
	 * Initialized after mHandler because field initializers run in textual order; if it came
	 * earlier, the Messenger would wrap a null handler.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	/**
	 * Both the system back key and the modify button end here with result POST_CANCELED.
	 */
	public void onBackPressed() {
		setResult(POST_CANCELED, null);
		finish();
	}

	public void onDestroy() {
		setResult(POST_CANCELED, null);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		// MobclickAgent receives a matching onResume and onPause call for each visible period of
		// this screen.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
