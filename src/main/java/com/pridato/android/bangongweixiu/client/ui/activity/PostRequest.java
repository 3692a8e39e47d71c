/*
 * Runs a two-page form for posting a request. The first page of a ViewFlipper takes a request
 * name, either typed or picked from first- and second-level tags read from a raw JSON resource.
 * The second page takes a description and an expiry choice, then hands everything to ConfirmPost.
 * Next/back buttons, horizontal swipes, tag clicks and the back key move between pages, and
 * VIEW_ID records which page is showing. After ConfirmPost reports success, the posted name,
 * description and time block an identical repost for five minutes, and a dialog offers Weibo
 * sharing using OAuth tokens that onStart loads from or saves to the "WeiBo" preferences.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.OAuthConstant;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.client.ui.view.FlipperAnimation;
import com.pridato.android.bangongweixiu.client.ui.view.MyViewGroup;
import com.pridato.android.bangongweixiu.client.ui.view.WeiboDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Registered with SessionManager for its whole life so outside code can call updateAddress; it
 * also listens to touches on the flipper to detect swipes.
 */
public class PostRequest extends Activity implements OnTouchListener {

	private static final String TAG = PostRequest.class.getSimpleName();
	private String token;
	private String secret;
	/**
	 * Static, so every instance shares them: goToNext captures the name, the submit listener
	 * captures the description, and shareOnWeibo's thread reads both later.
	 */
	private static String reqName;
	private static String reqDescription;
	private ViewFlipper mFlipper;
	private View firstview, secondview;
	private Button btnSubmitDirectly;
	private Button btnSetExptime;
	private Button btnNext;
	private Button btnLast;
	private EditText mRequestName;
	private EditText mRequestDescription;
	private String currentLocationStr;
	private TextView addressTV;
	private JSONObject tagsObject;
	private JSONArray firstLevelTags;
	private CheckBox sendtoothers;
	private Button firstbtn, secondbtn, thirdbtn, forthbtn, fifthbtn, consultbtn;
	private MyViewGroup tagsViewGroup;
	private Animation shakeAnimation;
	/**
	 * 5 * 60 * 1000 = 300000 ms, the window in which an identical repost is refused.
	 */
	private long FIVE_MINUTES = 5 * 60 * 1000L;
	// 默认选中的过期时间选项
	private int mLastSelectedItemId = 7;
	// 各过期时间选项对应的小时数
	private int exptimeHours[];
	/**
	 * Zero until the first successful post, so currentTime minus it is far larger than
	 * FIVE_MINUTES and the duplicate check cannot fire before then.
	 */
	private long lastPostRequestTime = 0;
	private String lastReqName;
	private String lastReqDescription;
	public static final int COMMONREQUEST = 0;// 发布普通需求
	public static final int CONSULT = 1;// 寻求帮助
	/**
	 * Only the sixth first-level tag sets this to CONSULT; any ConfirmPost result resets it to
	 * COMMONREQUEST, and it is sent with the post.
	 */
	private int type;
	/**
	 * Mirrors the sendtoothers checkbox through its listener and is passed to ConfirmPost as
	 * "show".
	 */
	private boolean show;

	/**
	 * what-codes that shareOnWeibo's thread sends to mHandler.
	 */
	private final int SHARE_ON_WEIBO_SUCCESSFULLY = 0;
	private final int SHARE_ON_WEIBO_FAILED = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_request);
		// Paired with resetPostRequestActivity in onDestroy.
		SessionManager.getInstance().setPostRequestActivity(this);
		type = COMMONREQUEST;
		// OAuth consumer credentials for the weibo4android client, set before any Weibo call in
		// this activity.
		System.setProperty("weibo4j.oauth.consumerKey", "YOUR_CONSUMER_KEY");
		System.setProperty("weibo4j.oauth.consumerSecret",
				"YOUR_CONSUMER_SECRET");
		// 获得当前地址字符串
		currentLocationStr = getResources().getString(R.string.current_address);
		// 获得所有的过期期限选项，单位：小时
		exptimeHours = getResources().getIntArray(R.array.expired_items_in_hour);
		// 获得所有的ViewFlipper里面的组件
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// Touches on the flipper go to onTouch, which turns horizontal swipes into page changes.
		mFlipper.setOnTouchListener(this);
		firstview = (FrameLayout) findViewById(R.id.post_framelayout1);
		secondview = (FrameLayout) findViewById(R.id.post_framelayout2);
		shakeAnimation = AnimationUtils.loadAnimation(this.getApplication(),
				R.anim.shake);
		btnSubmitDirectly = (Button) this.findViewById(R.id.post_request_directly);
		btnSetExptime = (Button) this.findViewById(R.id.btn_set_expired);
		btnNext = (Button) findViewById(R.id.post_request_next);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToNext();
			}
		});
		btnLast = (Button) findViewById(R.id.post_request_back);
		btnLast.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToPrevious();
			}
		});
		mRequestName = (EditText) findViewById(R.id.edit_request_name);
		mRequestDescription = (EditText) findViewById(R.id.edit_request_description);
		addressTV = (TextView) findViewById(R.id.current_address);
		addressTV.setText(currentLocationStr + SessionManager.current_address);
		// The tag JSON holds a "first_tag" array; each entry has "name", "r", "g", "b" and a
		// "second_tag" array of objects with "name". If parsing fails, firstLevelTags stays null.
		InputStream in = this.getResources().openRawResource(
				R.raw.request_tags);
		String jsonStr = streamToString(in);
		try {
			tagsObject = new JSONObject(jsonStr);
			firstLevelTags = tagsObject.getJSONArray("first_tag");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hintbg = (ImageView)findViewById(R.id.hint_bg_view);
		blockhint = (ImageView)findViewById(R.id.block_hint);
		inputhint = (ImageView)findViewById(R.id.input_hint);
		hintbg2 = (ImageView)findViewById(R.id.hint_bg_view2);
		timehint = (ImageView)findViewById(R.id.time_hint);
		firstbtn = (Button) findViewById(R.id.learn_drive_btn);
		secondbtn = (Button) findViewById(R.id.teach_btn);
		forthbtn = (Button) findViewById(R.id.job_btn);
		thirdbtn = (Button) findViewById(R.id.other_btn);
		fifthbtn = (Button) findViewById(R.id.rent_btn);
		consultbtn = (Button) findViewById(R.id.consult_btn);
		// Buttons are bound to tag indexes 0 to 5 in this order, which must match
		// tag_descriptions. A JSONException at a missing index stops the binding, and the buttons
		// after it get no listener.
		try {
			firstbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(0).getString("name"), 0));
			secondbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(1).getString("name"), 1));
			thirdbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(2).getString("name"), 2));
			forthbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(3).getString("name"), 3));
			fifthbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(4).getString("name"), 4));
			consultbtn.setOnClickListener(new FirstLevelTagClickListener(
					firstLevelTags.getJSONObject(5).getString("name"), 5));
		} catch (JSONException e) {
			// don't care
		}
		sendtoothers = (CheckBox) findViewById(R.id.post_checkbox);
		sendtoothers.setText(getString(R.string.send_to_others));
		sendtoothers.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				show = isChecked;
			}
		});
		// The listener is attached before this call, so a change to checked reaches show.
		sendtoothers.setChecked(true);
		tagsViewGroup = (MyViewGroup) findViewById(R.id.tags);
		btnSubmitDirectly.setOnClickListener(mSubmitListener);
		// The chosen position is stored in mLastSelectedItemId and later indexes exptimeHours, so
		// select_expired_items and expired_items_in_hour must line up by position.
		btnSetExptime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog d = new AlertDialog.Builder(PostRequest.this).setTitle(
						R.string.select_expired_time).setItems(
						R.array.select_expired_items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String[] ITEMS = getResources()
										.getStringArray(
												R.array.select_expired_items);
								btnSetExptime.setText(ITEMS[which]);
								mLastSelectedItemId = which;
							}
						}).create();
				d.show();
			}
		});
		// Shows the default choice, index 7, before the user opens the dialog.
		String ITEMS[] = getResources().getStringArray(
				R.array.select_expired_items);
		btnSetExptime.setText(ITEMS[mLastSelectedItemId]);

		if (!Util.isNetworkEnabled(this.getApplication())) {
			CustomToast.showMessage(this.getApplication(),
					this.getString(R.string.network_not_enabled));
		}
		// Indexes 0 to 5 match the first-level tag indexes; index 5 belongs to the consult tag and
		// is used without the example prefix.
		tag_descriptions = new String[6];
		tag_descriptions[0] = getString(R.string.first_description);
		tag_descriptions[1] = getString(R.string.second_description);
		tag_descriptions[2] = getString(R.string.third_description);
		tag_descriptions[3] = getString(R.string.forth_description);
		tag_descriptions[4] = getString(R.string.fifth_description);
		tag_descriptions[5] = getString(R.string.consult_friend);
		
		// First-run hints: while showinputhint is set, the first-page controls are disabled.
		// Tapping inputhint reveals blockhint, and tapping blockhint restores the controls. Each
		// tap clears its SessionManager flag and persists it through Config so the hint is not
		// shown again.
		if(SessionManager.showinputhint){
			blockhint.setVisibility(View.GONE);
			firstbtn.setClickable(false);
			secondbtn.setClickable(false);
			forthbtn.setClickable(false);
			thirdbtn.setClickable(false);
			fifthbtn.setClickable(false);
			consultbtn.setClickable(false);
			mRequestName.setEnabled(false);
			btnNext.setClickable(false);
			
			inputhint.setClickable(true);
			blockhint.setClickable(true);
			inputhint.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputhint.setVisibility(View.GONE);
					blockhint.setVisibility(View.VISIBLE);
					SessionManager.showinputhint = false;
					Config.getmInstance().PBool("ShowInputHint", false);
				}
			});
			blockhint.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					blockhint.setVisibility(View.GONE);
					hintbg.setVisibility(View.GONE);
					firstbtn.setClickable(true);
					secondbtn.setClickable(true);
					forthbtn.setClickable(true);
					thirdbtn.setClickable(true);
					fifthbtn.setClickable(true);
					consultbtn.setClickable(true);
					btnNext.setClickable(true);
					mRequestName.setEnabled(true);
					
					SessionManager.showblockhint = false;
					Config.getmInstance().PBool("ShowBlockHint", false);
				}
			});
		}else{
			inputhint.setVisibility(View.GONE);
			blockhint.setVisibility(View.GONE);
			hintbg.setVisibility(View.GONE);
		}
		// Same scheme for the second page: its controls stay disabled until timehint is tapped
		// once.
		if(SessionManager.showtimehint){
			mRequestDescription.setEnabled(false);
			btnSubmitDirectly.setClickable(false);
			btnSetExptime.setClickable(false);
			btnLast.setClickable(false);
			
			timehint.setClickable(true);
			timehint.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRequestDescription.setEnabled(true);
					btnSubmitDirectly.setClickable(true);
					btnSetExptime.setClickable(true);
					btnLast.setClickable(true);
					
					timehint.setVisibility(View.GONE);
					hintbg2.setVisibility(View.GONE);
					SessionManager.showtimehint = false;
					Config.getmInstance().PBool("ShowTimeHint", false);
				}
			});
		}else{
			timehint.setVisibility(View.GONE);
			hintbg2.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// Analytics session tracking is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionManager.getInstance().resetPostRequestActivity();
	}

	/**
	 * 1 while the name page shows, 2 while the description page shows; onTouch uses it to allow
	 * only the swipe that fits the page.
	 */
	private int VIEW_ID = 1;

	/**
	 * On the description page this returns to the name page. On the name page, a hidden fifthbtn
	 * means second-level tags are showing, so the first-level buttons come back. Otherwise the
	 * home screen starts instead of the activity finishing, so the form state survives.
	 */
	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed");
		if (mFlipper.getCurrentView() == secondview) {
			goToPrevious();
		} else {
			if (mFlipper.getCurrentView() == firstview
					&& fifthbtn.getVisibility() == View.GONE) {
				showFirstLevelTag();
			} else {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Started for a result with request code BYE; onActivityResult returns to the
				// first page when the result code is 2.
				startActivityForResult(i, BYE);
			}
		}

	}

	/**
	 * Called from outside through SessionManager when an address lookup finishes; the label reads
	 * SessionManager.current_address and is hidden when no address was found.
	 */
	public void updateAddress(boolean addressFound) {
		Log.e(TAG, "updateAddress");
		addressTV.setText(currentLocationStr + SessionManager.current_address);
		if(!addressFound)
			addressTV.setVisibility(View.GONE);
		else
			addressTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the generic description hint and the first-level tag buttons, and clears the
	 * second-level tags, so the name page always comes back in its starting state.
	 */
	private void goToPrevious() {
		// The network check only warns; navigation still proceeds.
		if (!Util.isNetworkEnabled(this.getApplication())) {
			CustomToast.showMessage(this.getApplication(),
					this.getString(R.string.network_not_enabled));
		}
		mRequestName.requestFocus();
		mFlipper.setInAnimation(FlipperAnimation.inFromLeftAnimation());
		mFlipper.setOutAnimation(FlipperAnimation.outToRightAnimation());
		mFlipper.showPrevious();
		VIEW_ID = 1;
		mRequestDescription.setHint(getString(R.string.detail_desc));
		firstbtn.setVisibility(View.VISIBLE);
		secondbtn.setVisibility(View.VISIBLE);
		forthbtn.setVisibility(View.VISIBLE);
		thirdbtn.setVisibility(View.VISIBLE);
		fifthbtn.setVisibility(View.VISIBLE);
		consultbtn.setVisibility(View.VISIBLE);
		tagsViewGroup.setVisibility(View.GONE);
		tagsViewGroup.removeAllViews();
	}

	/**
	 * The name is validated before paging: all whitespace, e.g. "   ", trims to empty and only
	 * shakes; a name longer than Util.REQNAMELENGTH, measured untrimmed, also shows a toast. Only
	 * a valid name is stored in reqName's page change.
	 */
	private void goToNext() {
		if (!Util.isNetworkEnabled(this.getApplication())) {
			CustomToast.showMessage(this.getApplication(),
					this.getString(R.string.network_not_enabled));
		}
		reqName = mRequestName.getText().toString();
		if (reqName.trim().length() == 0) {
			shake();
			mRequestName.requestFocus();
		} else if (reqName.length() > Util.REQNAMELENGTH) {
			shake();
			mRequestName.requestFocus();
			CustomToast.showMessage(this.getApplication(),
					this.getString(R.string.reqname_is_too_long));
		} else {
			// The send-to-others checkbox appears only for consult requests.
			if (type == COMMONREQUEST) {
				sendtoothers.setVisibility(View.GONE);
			} else {
				sendtoothers.setVisibility(View.VISIBLE);
			}
			mRequestDescription.requestFocus();
			mFlipper.setInAnimation(FlipperAnimation.inFromRightAnimation());
			mFlipper.setOutAnimation(FlipperAnimation.outToLeftAnimation());
			mFlipper.showNext();
			mRequestDescription.requestFocus();
			VIEW_ID = 2;
		}
	}

	/**
	 * 需求名称无效时抖动输入框
	 */
	private void shake() {
		mRequestName.startAnimation(shakeAnimation);
	}

	private void showFirstLevelTag() {
		firstbtn.setVisibility(View.VISIBLE);
		secondbtn.setVisibility(View.VISIBLE);
		forthbtn.setVisibility(View.VISIBLE);
		thirdbtn.setVisibility(View.VISIBLE);
		fifthbtn.setVisibility(View.VISIBLE);
		consultbtn.setVisibility(View.VISIBLE);
		tagsViewGroup.setVisibility(View.GONE);
		tagsViewGroup.removeAllViews();
	}

	/**
	 * Finds the first-level entry whose name matches case-insensitively and adds one TextView per
	 * second-level tag in the parent's colour, then a back button. A JSONException anywhere jumps
	 * straight to the description page through goToNext, whose name check still applies. An
	 * unmatched name adds nothing.
	 */
	private void showSecondLevelTags(String firstLevelTagName) {
		for (int i = 0, len = firstLevelTags.length(); i < len; i++) {
			try {
				JSONObject obj = firstLevelTags.getJSONObject(i);
				String name = obj.getString("name");
				if (name.equalsIgnoreCase(firstLevelTagName)) {
					JSONArray secondLevelTags = obj.getJSONArray("second_tag");
					for (int j = 0, length = secondLevelTags.length(); j < length; j++) {
						String secondLevelTagName = secondLevelTags
								.getJSONObject(j).getString("name");
						int r = obj.getInt("r");
						int g = obj.getInt("g");
						int b = obj.getInt("b");
						addSecondLevelTag(secondLevelTagName, r, g, b);
					}
					addBackButton();
					break;
				}
			} catch (JSONException e) {
				goToNext();
				e.printStackTrace();
				break;
			}
		}
	}

	private String[] tag_descriptions;
	private ImageView inputhint;
	private ImageView blockhint;
	private ImageView timehint;
	private ImageView hintbg;
	private ImageView hintbg2;
	/**
	 * Index 5 switches to a consult request and opens its sub-tags. The tag named by the literal
	 * below also opens sub-tags. Any other tag becomes the request name and advances at once, with
	 * a hint made of a fixed prefix plus that tag's description.
	 */
	private class FirstLevelTagClickListener implements OnClickListener {
		String firstLevelTagName;
		int index;

		FirstLevelTagClickListener(String name, int index) {
			this.firstLevelTagName = name;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			if (index == 5) { //如果是寻求帮助
				type = CONSULT;
				mRequestDescription.setHint(tag_descriptions[index]);
				showSecondLevelTags(firstLevelTagName);
			} else {
				type = COMMONREQUEST;
				if (firstLevelTagName.equals("其他")) {
					showSecondLevelTags(firstLevelTagName);
					mRequestDescription.setHint(getString(R.string.detail_desc));
				} else {
					mRequestName.setText(firstLevelTagName);
					mRequestDescription.setHint("输入需求详情，如：" + tag_descriptions[index]);
					goToNext();
				}
			}
		}
	}

	/**
	 * Names containing the literal checked here are ignored, and addSecondLevelTag already gives
	 * the exact placeholder tag no listener, so placeholder entries cannot fill in the name.
	 */
	private class SecondLevelTagClickListener implements OnClickListener {

		String secondLevelTagName;

		SecondLevelTagClickListener(String name) {
			secondLevelTagName = name;
		}

		@Override
		public void onClick(View v) {
			if (!secondLevelTagName.contains("框内")) {
				mRequestName.setText(secondLevelTagName);
				goToNext();
			}
		}
	}

	/**
	 * Color.rgb packs the parent's components with full alpha, e.g. r=255, g=0, b=0 gives
	 * 0xFFFF0000. Every call hides the six first-level buttons and shows the tag group, so after
	 * the first tag the repeats change nothing.
	 */
	private void addSecondLevelTag(String name, int r, int g, int b) {
		TextView tv = new TextView(getApplication());
		int color = Color.rgb(r, g, b);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(color);
		tv.setTextSize(20);
		tv.setText(name);
		if (!name.equals("请在框内输入您的需求")) {
			tv.setOnClickListener(new SecondLevelTagClickListener(name));
		}
		tagsViewGroup.addView(tv);
		firstbtn.setVisibility(View.GONE);
		secondbtn.setVisibility(View.GONE);
		forthbtn.setVisibility(View.GONE);
		thirdbtn.setVisibility(View.GONE);
		fifthbtn.setVisibility(View.GONE);
		consultbtn.setVisibility(View.GONE);
		tagsViewGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Added after the sub-tags, so it ends the group; clicking it returns to the first-level
	 * buttons. Its height and width are in pixels.
	 */
	private void addBackButton() {
		Button backBtn = new Button(getApplication());
		backBtn.setHeight(34);
		backBtn.setWidth(70);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showFirstLevelTag();
			}
		});
		backBtn.setBackgroundResource(R.drawable.back_first_btn);
		tagsViewGroup.addView(backBtn);
	}

	private int position_x;

	/**
	 * The x position is recorded on ACTION_DOWN. On ACTION_UP, a move of more than 100 px to the
	 * left on page 1 advances, and more than 100 px to the right on page 2 goes back. For example,
	 * down at 300 and up at 150 gives 150 > 100, which advances. Returning true consumes the down
	 * event, so the matching up event also arrives here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			position_x = (int) event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if ((position_x - event.getX()) > 100 && VIEW_ID == 1) {
				goToNext();
			} else if ((event.getX() - position_x) > 100 && VIEW_ID == 2) {
				goToPrevious();
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.e(TAG, " " + requestCode + " " + resultCode);
		if (requestCode == BYE && resultCode == 2) {
			goToPrevious();
		}
		// On failure, the error text is looked up by the "ErrorNo" extra, defaulting to 0. On
		// success, the time, name and description are recorded before the name field is cleared,
		// for the duplicate check; the static reqName keeps the posted name for sharing.
		if (requestCode == ConfirmPost.FLAG) {
			switch (resultCode) {
			case ConfirmPost.POST_REQUEST_FAILED: // 发布失败
				type = COMMONREQUEST;
				CustomToast
						.showMessage(this.getApplication(),
								SessionManager.errorMessages.getErrMsg(data
										.getIntExtra("ErrorNo", 0)));
				break;
			case ConfirmPost.POST_REQUEST_SUCCESSFULLY: // 发布成功
				type = COMMONREQUEST;
				lastPostRequestTime = System.currentTimeMillis();
				lastReqName = reqName;
				lastReqDescription = reqDescription;
				mRequestName.setText("");
				goToPrevious();
				succeedPosting();
				break;
			}
		}

	}

	/**
	 * A submit is refused only when all three conditions hold: it is within five minutes of the
	 * last success, and both the name and the description match it case-insensitively. For
	 * example, the same text at +4 min is refused, but at +6 min it goes through.
	 */
	private OnClickListener mSubmitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			reqDescription = mRequestDescription.getText().toString();
			long currentTime = System.currentTimeMillis();
			// 五分钟内不允许重复发布相同的需求
			if ((currentTime - lastPostRequestTime < FIVE_MINUTES)
					&& reqName.equalsIgnoreCase(lastReqName)
					&& reqDescription.equalsIgnoreCase(lastReqDescription)) {
				CustomToast.showMessage(getApplication(),
						getString(R.string.same_request_no_allowed));
			} else {
				Intent i = new Intent(getApplication(), ConfirmPost.class);
				i.putExtra("requestname", reqName);
				i.putExtra("requestcontent", reqDescription);
				// Converts the chosen expiry position to hours through the parallel exptimeHours
				// array.
				i.putExtra("requestime", exptimeHours[mLastSelectedItemId]);
				i.putExtra("type", type);
				i.putExtra("show", show);
				startActivityForResult(i, ConfirmPost.FLAG);
			}
		}
	};

	/**
	 * When the intent carries a data URI, it is handled as the OAuth callback. The request token
	 * saved by loginWithWeibo is exchanged with the URI's oauth_verifier for an access token,
	 * which is stored and then used to share right away. Without a URI, saved tokens are loaded,
	 * and empty strings mean not logged in.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Uri uri = getIntent().getData();
		if (uri != null) {
			try {
				RequestToken requestToken = OAuthConstant.getInstance()
						.getRequestToken();
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				AccessToken accessToken = requestToken
						.getAccessToken(oauthVerifier);
				OAuthConstant.getInstance().setAccessToken(accessToken);
				// Mode 0 is MODE_PRIVATE; these keys are the ones read back in the else branch.
				SharedPreferences settings = getSharedPreferences("WeiBo", 0);
				SharedPreferences.Editor sharedata = settings.edit();
				sharedata.putString("token", accessToken.getToken());
				sharedata.putString("secret", accessToken.getTokenSecret());
				sharedata.commit();
				token = accessToken.getToken();
				secret = accessToken.getTokenSecret();
				shareOnWeibo();
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		} else {
			SharedPreferences settings = getSharedPreferences("WeiBo", 0);
			token = settings.getString("token", "");
			secret = settings.getString("secret", "");
		}
	}

	/**
	 * Shown after a successful post. Sharing logs in through the browser when either token is
	 * empty, and the actual share then happens in onStart after the callback. Otherwise it shares
	 * at once. The dialog closes either way.
	 */
	private void succeedPosting() {
		weiboDialog = new WeiboDialog(PostRequest.this, R.style.WeiboDialog);
		weiboDialog.show();
		Button shareBtn = (Button) weiboDialog
				.findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (token.equals("") || secret.equals("")) {
					loginWithWeibo();
				} else {
					shareOnWeibo();
				}
				weiboDialog.dismiss();
			}
		});
		Button cancelBtn = (Button) weiboDialog
				.findViewById(R.id.not_share_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weiboDialog.dismiss();
			}
		});
	}

	/**
	 * The request token is kept in the OAuthConstant singleton because the callback arrives in a
	 * later onStart. The authentication page opens in an external viewer, with an extra query
	 * parameter appended to its URL.
	 */
	private void loginWithWeibo() {
		Weibo weibo = OAuthConstant.getInstance().getWeibo();
		try {
			RequestToken requestToken = weibo.getOAuthRequestToken("sina://weibo");
			OAuthConstant.getInstance().setRequestToken(requestToken);
			String url = requestToken.getAuthenticationURL();
			Uri uri = Uri.parse(url + "&from=bangongweixiu");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	private WeiboDialog weiboDialog;

	/**
	 * Created on the main thread during field initialisation, so the share outcome toasts from the
	 * background thread are shown on the UI thread.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_ON_WEIBO_SUCCESSFULLY:
				CustomToast.showMessage(PostRequest.this.getApplication(),
						PostRequest.this.getResources().getString(
								R.string.share_successfully));
				break;
			case SHARE_ON_WEIBO_FAILED:
				CustomToast.showMessage(PostRequest.this.getApplication(),
						PostRequest.this.getResources().getString(
								R.string.share_failed));
				break;
			default:
				break;
			}
		};

	};

	/**
	 * Delivers to mHandler; its send can throw RemoteException, which shareOnWeibo catches.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	/**
	 * The status update runs on a new thread, off the UI thread, and reads the static reqName and
	 * reqDescription when it runs. The text is name, a fixed label, description, a price label,
	 * the literal "0", then a fixed tail.
	 */
	private void shareOnWeibo() {
		Log.e(TAG, "reqName: " + reqName);
		Log.e(TAG, "reqDescrption: " + reqDescription);
		new Thread() {
			@Override
			public void run() {
				try {
					Weibo weibo = new Weibo();
					weibo.setToken(token, secret);
					weibo.updateStatus(reqName + getString(R.string.weibo_description) + reqDescription+getString(R.string.weibo_price)+"0"+getString(R.string.weibo_tail));
					Message msg = new Message();
					msg.what = SHARE_ON_WEIBO_SUCCESSFULLY;
					mMessenger.send(msg);
				} catch (WeiboException we) {
					we.printStackTrace();
					mHandler.sendEmptyMessage(SHARE_ON_WEIBO_FAILED);
				} catch (RemoteException e) {
					Message msg = new Message();
					msg.what = SHARE_ON_WEIBO_FAILED;
					try {
						mMessenger.send(msg);
					} catch (RemoteException re) {
						re.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Decodes with the default charset and appends "\n" after every line, so the result always
	 * ends in a newline. For example, "a" becomes "a\n". On an IOException it returns what was
	 * read so far; the stream is closed only when reading finishes normally.
	 */
	private String streamToString(InputStream in) {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		BufferedReader br = new BufferedReader(isr);
		String line = "";
		StringBuffer buffer = new StringBuffer("");
		try {
			while ((line = br.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * Request code for the home-screen launch in onBackPressed, checked in onActivityResult.
	 */
	private static final int BYE = 10;

}
