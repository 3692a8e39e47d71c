/*
 * Builds a settings-style screen whose rows open the user's profile, start or stop the floating
 * service, open feedback, the about screen and an app exchange list, and whose button closes it.
 * Profile access depends on static SessionManager state: with no mobile number it opens
 * registration, with a number but no login it logs in on a background thread and reports back
 * through a Handler wrapped in a Messenger, and once logged in it opens MyProfile directly. The
 * plugin row keeps the running service, its label, SessionManager.pluginopen and the stored
 * "Pluginopen" value in step. The back key sends the user to the home screen instead of closing
 * this activity.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.controller.ExchangeDataService;
import com.es.view.ExchangeViewManager;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.service.FloatService;

public class More extends Activity {
	private static final String TAG = More.class.getSimpleName();
	
	private TextView pluginTV;
	
	private RelativeLayout my_profile_rl;
	private Button exitBtn;
	private RelativeLayout feedback_rl;
	private RelativeLayout about_rl;
	private RelativeLayout more_software_rl;
	private RelativeLayout plugin_rl;	
	private ProgressDialog getUserProfilePD;
	/**
	 * Message codes sent from the login thread to mHandler, so that only the main-thread handler
	 * dismisses the dialog and starts activities.
	 */
	private final int GET_USER_PROFILE_SUCCESSFULLY = 0;
	private final int GET_USER_PROFILE_FAILED = 1;
	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there and may touch views
	 * and dialogs.
	 */
	private Handler mHandler;
	/**
	 * Wraps mHandler so the login thread can post its result with send.
	 */
	private Messenger mMessenger;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_USER_PROFILE_SUCCESSFULLY:
					// getUserProfilePD is assigned just before the login thread starts, so it
					// exists whenever either of these codes arrives from that thread.
					getUserProfilePD.dismiss();
					Intent intent = new Intent();
					intent.setClass(More.this, MyProfile.class);
					startActivity(intent);
					break;
				case GET_USER_PROFILE_FAILED:
					getUserProfilePD.dismiss();
					CustomToast.showMessage(getApplication(), getString(R.string.get_user_profile_failed));
					break;
				default:
					break;
				}
			}
		};
		mMessenger = new Messenger(mHandler);		
		
		my_profile_rl = (RelativeLayout) findViewById(R.id.profile_layout);
		my_profile_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//没开网络
				if(Util.isNetworkEnabled(getApplication()) == false) {
					CustomToast.showMessage(getApplication(), getString(R.string.network_not_enabled));
				}
				//网络开启
				else {
					//注册
					if(SessionManager.mobile == null) {
						Intent profileIntent = new Intent(More.this, Register.class);
						startActivity(profileIntent);
					}
					//登陆
					else {
						// Logs in once per session: after success isLogined is true and later taps
						// go straight to MyProfile without a dialog.
						if(SessionManager.isLogined == false) {
							getUserProfilePD = CustomProgressDialog.showForGetUserProfile(More.this);
							new Thread() {
								public void run() {
									Log.e(TAG, "SIM: " + SessionManager.imsi);
									try {
										// The remote login runs on a worker thread and returns
										// null on failure. On success the returned mobile replaces
										// the session's, and userProfile is set because MyProfile
										// reads it in its onCreate.
										Profile profile = SessionManager.getInstance().getCmdService().login(SessionManager.imsi, SessionManager.mobile, null, null,
												SessionManager.current_latitude_d, SessionManager.current_longitude_d);
										if(profile != null) {
											SessionManager.isLogined = true;
											SessionManager.mobile = profile.mobile;
											SessionManager.userProfile = profile;
											Log.e(TAG, "login successfully! mobile: " + profile.mobile);
											Message msg = new Message();
											msg.what = GET_USER_PROFILE_SUCCESSFULLY;
											mMessenger.send(msg);
										}
										else {
											SessionManager.isLogined = false;
											Log.e(TAG, "login failed!");
											Message msg = new Message();
											msg.what = GET_USER_PROFILE_FAILED;
											mMessenger.send(msg);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(GET_USER_PROFILE_FAILED);
									}
								}
							}.start();

						}
						else {
							Intent intent = new Intent();
							intent.setClass(More.this, MyProfile.class);
							startActivity(intent);
						}
					}
				}
			}
		});

		pluginTV = (TextView)findViewById(R.id.plugin_text);
		// The label names the action the next tap performs: close while the plugin is on, start
		// while it is off.
		if(SessionManager.pluginopen)
			pluginTV.setText(getString(R.string.close_plugin));
		else
			pluginTV.setText(getString(R.string.start_plugin));
		
		plugin_rl = (RelativeLayout) findViewById(R.id.plugin_layout);
		plugin_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each branch changes the service, the label, the in-memory flag and the stored
				// value together so all four agree.
				if(SessionManager.pluginopen)
				{
					Intent intent=new Intent();
					intent.setClass(More.this,FloatService.class);
					stopService(intent);
					pluginTV.setText(getString(R.string.start_plugin));
					SessionManager.pluginopen = false;
					Config.getmInstance().PBool("Pluginopen", false);
				}else{
					Intent intent=new Intent();
					intent.setClass(More.this,FloatService.class);
					startService(intent);
					pluginTV.setText(getString(R.string.close_plugin));
					SessionManager.pluginopen = true;
					Config.getmInstance().PBool("Pluginopen",true);
				}
				
			}
		});
		
		feedback_rl = (RelativeLayout) findViewById(R.id.feed_back_layout);
		feedback_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UMFeedbackService.openUmengFeedbackSDK(More.this);
			}
		});

		about_rl = (RelativeLayout) findViewById(R.id.about_layout);
		about_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(More.this,About.class);
				startActivity(intent);
			}
		});
		
		more_software_rl = (RelativeLayout) findViewById(R.id.more_software_layout);
		more_software_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new exchange view with a fresh ExchangeDataService is built on each tap.
				new ExchangeViewManager(More.this, new ExchangeDataService()).addView(null, 12, 
						new String[0]);	
			}
		});
		
		exitBtn = (Button) findViewById(R.id.exit_btn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishes only this screen; the back key is handled differently below.
				finish();
			}
		});		
	}

	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Resume and pause are forwarded to MobclickAgent in matching pairs.
	 */
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}	
}
