/*
 * Shows a settings menu whose rows open the profile, toggle the floating service, open feedback,
 * the About screen and an exchange view, and close the screen. The profile row branches on static
 * SessionManager state. With no network it shows a toast, and with no known mobile number it opens
 * Register. When already logged in it opens MyProfile directly; otherwise it logs in on a worker
 * thread and reports back through mMessenger to mHandler. That handler dismisses getUserProfilePD
 * and then either opens MyProfile or shows a failure toast. The plugin row keeps its label,
 * FloatService and the saved "Pluginopen" flag in step with SessionManager.pluginopen.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.controller.ExchangeDataService;
import com.es.view.ExchangeViewManager;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.service.FloatService;

public class More extends Activity {
    
    private static final String TAG = More.class.getSimpleName();
    
    private RelativeLayout plugin_rl;
    private RelativeLayout feedback_rl;
    private RelativeLayout about_rl;
    private RelativeLayout more_software_rl;
    private RelativeLayout my_profile_rl;
    
    private Button exitBtn;
    
    private TextView pluginTV;
    
    /**
     * Created just before a login thread starts and dismissed by mHandler for both outcomes; it is
     * assigned only when a login is started.
     */
    private ProgressDialog getUserProfilePD;
    
    /**
     * Message codes sent from the login thread to mHandler; the two values must stay distinct
     * because handleMessage switches on them.
     */
    private final int GET_USER_PROFILE_SUCCESSFULLY = 0;
    private final int GET_USER_PROFILE_FAILED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        
        my_profile_rl = (RelativeLayout) findViewById(R.id.profile_layout);
        my_profile_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network check comes first, so neither Register, MyProfile nor a login is
                // reached while offline.
                if (!Util.isNetworkEnabled(getApplication())) {
                    // 无网络连接
                    CustomToast.showMessage(getApplication(), getString(R.string.network_not_enabled));
                } else {
                    // A null mobile means no number is known yet, so the user goes to Register
                    // instead of attempting a login.
                    if (SessionManager.mobile == null) {
                        Intent i = new Intent(More.this, Register.class);
                        startActivity(i);
                    } else {
                        if (!SessionManager.isLogined) {
                            // The dialog is created on the UI thread before the worker starts, so
                            // mHandler always has a dialog to dismiss.
                            getUserProfilePD = CustomProgressDialog.showForGetUserProfile(More.this);
                            // login is a remote call, so it runs off the UI thread, and its
                            // results come back as messages instead of touching views here.
                            new Thread() {

                                @Override
                                public void run() {
                                    
                                    Log.e(TAG, "SIM: " + SessionManager.imsi);
                                    try {
                                        // Sends the SIM identity, the stored mobile and the
                                        // current coordinates, with the two null arguments passed
                                        // as they are; a non-null Profile counts as success.
                                        Profile retVal = SessionManager.getInstance().getCmdService()
                                                .login(SessionManager.imsi, SessionManager.mobile, null, null,
                                                        SessionManager.current_latitude_d, SessionManager.current_longitude_d);
                                        if (retVal != null) {
                                            // Session state is written before the message is sent,
                                            // so MyProfile, opened by mHandler, reads the new
                                            // userProfile.
                                            SessionManager.isLogined = true;
                                            SessionManager.mobile = retVal.mobile;
                                            SessionManager.userProfile= retVal;
                                            // 登录成功
                                            Log.e(TAG, "login successfully! mobile: " + retVal.mobile);
                                            Message m = new Message();
                                            m.what = GET_USER_PROFILE_SUCCESSFULLY;
                                            // Messenger.send queues the message on mHandler, which
                                            // was created with this activity and runs on the UI
                                            // thread, so the dialog and startActivity calls happen
                                            // there.
                                            mMessenger.send(m);
                                        } else {
                                            // 登录失败
                                            SessionManager.isLogined = false;
                                            Log.e(TAG, "login failed!");
                                            Message m = new Message();
                                            m.what = GET_USER_PROFILE_FAILED;
                                            mMessenger.send(m);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        // A RemoteException ends like a null Profile, with the
                                        // dialog dismissed and a toast shown, except that
                                        // isLogined is left unchanged.
                                        mHandler.sendEmptyMessage(GET_USER_PROFILE_FAILED);
                                    }
                                }
                                
                            }.start();
                        } else {
                            // Already logged in: no server round trip, MyProfile opens at once.
                            Intent i = new Intent();
                            i.setClass(More.this, MyProfile.class);
                            startActivity(i);
                        }
                    }
                }
                
            }
            
        });
        
        pluginTV = (TextView)findViewById(R.id.plugin_text);
        // The label names the action the next click performs: close while the service runs, start
        // while it is off.
        if(SessionManager.pluginopen){
        	pluginTV.setText(getString(R.string.close_plugin));
        }
        else{
        	pluginTV.setText(getString(R.string.start_plugin));
        }
        
        plugin_rl = (RelativeLayout) findViewById(R.id.plugin_layout);
        plugin_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Each click flips the state: it stops or starts FloatService, swaps the label,
            	// updates SessionManager.pluginopen and saves it through Config under the
            	// "Pluginopen" key.
            	if(SessionManager.pluginopen){
            		Intent i = new Intent();
                    i.setClass(More.this, FloatService.class);
                    stopService(i);
                    pluginTV.setText(getString(R.string.start_plugin));
                    SessionManager.pluginopen = false;
                    // 保存插件开关状态
                    Config.getmInstance().PBool("Pluginopen",
                    		SessionManager.pluginopen);
            	}else{
            		Intent i = new Intent();
            		i.setClass(More.this, FloatService.class);
            		startService(i);
            		pluginTV.setText(getString(R.string.close_plugin));
            		SessionManager.pluginopen = true;
            		// 保存插件开关状态
                    Config.getmInstance().PBool("Pluginopen",
                    		SessionManager.pluginopen);
            	} 
            }
            
        });
        
        feedback_rl = (RelativeLayout) findViewById(R.id.feed_back_layout);
        feedback_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                UMFeedbackService.openUmengFeedbackSDK(More.this);
                
            }
            
        });
        
        about_rl = (RelativeLayout) findViewById(R.id.about_layout);
        about_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(More.this, About.class);
                startActivity(i);
                
            }
            
        });

        more_software_rl = (RelativeLayout) findViewById(R.id.more_software_layout);
        more_software_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 打开应用墙
                ExchangeViewManager manager = new ExchangeViewManager(More.this, new ExchangeDataService());
                manager.addView(null, 12, new String[]{});
            }
            
        });

        exitBtn = (Button) findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only this screen is finished here; the Back key is handled differently in
                // onBackPressed.
                finish();
            }
            
        });

    }

    /**
     * Turns login results into UI actions on the UI thread. It is declared above mMessenger
     * because field initializers run in textual order and the Messenger is built from this
     * handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_USER_PROFILE_SUCCESSFULLY:
                    getUserProfilePD.dismiss();
                    Intent i = new Intent();
                    i.setClass(More.this, MyProfile.class);
                    startActivity(i);
                    break;
                case GET_USER_PROFILE_FAILED:
                    getUserProfilePD.dismiss();
                    CustomToast.showMessage(getApplication(), getString(R.string.get_user_profile_failed));
                    break;
            }
        }
        
    };
    
    private Messenger mMessenger = new Messenger(mHandler);
    
    /**
     * Back does not finish this activity; it starts the home screen in a new task, so the app
     * moves to the background with this screen still in its task.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed");
        Intent i = new Intent("android.intent.action.MAIN");  
        i.addCategory("android.intent.category.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        startActivity(i); 
        // 模拟Home键，返回手机桌面
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent is told of every resume and of the matching pause below, once per screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
}
