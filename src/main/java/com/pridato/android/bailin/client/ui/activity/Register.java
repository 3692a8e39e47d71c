/*
 * The check-code buttons and the register button each validate the mobile number on the main
 * thread and then call CmdService on a worker thread. The results come back as messages through
 * mMessenger to mHandler, which dismisses the progress dialogs and updates the screen. The
 * register step runs in register() and sets the SessionManager login fields only when both the
 * server's register and login calls succeed. The invite code comes from a dialog opened by the
 * checkbox and stays 0 unless a number is given.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.Profile;

import java.io.IOException;

/**
 * 注册: the mobile number gets a check code by SMS; with the code (and an invite code if the user
 * has one) the number is registered, saved and logged in.
 */
public class Register extends Activity {
	private static final String TAG = Register.class.getSimpleName();

	/**
	 * Message codes posted to mHandler by the check-code thread and by register().
	 */
	private final int GET_CHECKCODE_COMPLETED = 0;
	private final int REGISTER_SUCCESSFULLY = 1;
	private final int REGISTER_FAILED = 2;

	private EditText mobileET;
	private EditText checkCodeET;
	private Button getCheckCodeBtn;
	private Button getCheckCodeAgainBtn;
	private Button registerBtn;
	private Button backBtn;
	private CheckBox inviteCodeCB;
	private TextView checkCodeToast;
	private ProgressDialog getCheckCodePD;
	private ProgressDialog registerPD;

	/**
	 * Both click handlers write this field from the text box, so register() sends the number typed
	 * when register was tapped.
	 */
	private String mobile;
	/**
	 * 0 stands for no invite code. The dialog sets it, and unticking the box resets it.
	 */
	private int invitecode = 0;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CHECKCODE_COMPLETED:
				getCheckCodePD.dismiss();
				// After the first request the hint and the "again" button appear; both buttons run
				// the same listener.
				checkCodeToast.setVisibility(View.VISIBLE);
				getCheckCodeAgainBtn.setVisibility(View.VISIBLE);
				break;
			case REGISTER_SUCCESSFULLY:
				registerPD.dismiss();
				// On success the screen closes.
				finish();
				break;
			case REGISTER_FAILED:
				registerPD.dismiss();
				// The same wrong-code text is shown whether the register call or the login that
				// follows it failed.
				CustomToast.showMessage(getApplication(), getString(R.string.checkCode_wrong));
				break;
			default:
				break;
			}
		}
	};

	private Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		mobileET = (EditText) findViewById(R.id.register_mobile);
		checkCodeET = (EditText) findViewById(R.id.register_checkCode);
		checkCodeToast = (TextView) findViewById(R.id.check_code_toast);

		backBtn = (Button) findViewById(R.id.register_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		getCheckCodeBtn = (Button) findViewById(R.id.get_checkCode_btn);
		getCheckCodeBtn.setOnClickListener(mGetCheckCodeListener);
		getCheckCodeAgainBtn = (Button) findViewById(R.id.get_checkCode_again);
		getCheckCodeAgainBtn.setOnClickListener(mGetCheckCodeListener);

		inviteCodeCB = (CheckBox) findViewById(R.id.invite_code_checkbox);
		// Ticking opens the invite dialog; unticking clears the code back to 0.
		inviteCodeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					askInviteCode();
				} else {
					invitecode = 0;
				}
			}
		});

		registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String checkcode = checkCodeET.getText().toString().trim();
				mobile = mobileET.getText().toString().trim();
				// The number must pass Util.isMobileNum and the code must not be empty. Only then
				// do the dialog and the worker start.
				if (!Util.isMobileNum(mobile)) {
					CustomToast.showMessage(getApplication(), getString(R.string.please_input_correct_mobile));
				} else if (checkcode.length() == 0) {
					CustomToast.showMessage(getApplication(), getString(R.string.checkCode_cannot_empty));
				} else {
					registerPD = CustomProgressDialog.showForCmdRegister(Register.this);
					new Thread() {
						public void run() {
							register(checkcode);
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Shared by the first and the "again" buttons; each tap sends a new check-code request.
	 */
	private View.OnClickListener mGetCheckCodeListener = new View.OnClickListener() {
		public void onClick(View v) {
			mobile = mobileET.getText().toString().trim();
			if (!Util.isMobileNum(mobile)) {
				CustomToast.showMessage(getApplication(), getString(R.string.please_input_correct_mobile));
				return;
			}
			getCheckCodePD = CustomProgressDialog.showForCmdGetCheckCode(Register.this);
			new Thread() {
				public void run() {
					try {
						// The call's return value is not checked. The completed message is sent
						// whenever the call returns without a RemoteException.
						SessionManager.getInstance().getCmdService().getCheckCode(mobile);
						Message msg = new Message();
						msg.what = GET_CHECKCODE_COMPLETED;
						mMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	};

	/**
	 * 注册, then login; the number is saved so that later starts log in by it.
	 */
	private void register(String checkcode) {
		try {
			int userid = SessionManager.getInstance().getCmdService().register(checkcode, SessionManager.imsi, mobile,
					invitecode, SessionManager.current_latitude_d, SessionManager.current_longitude_d);
			Profile profile = null;
			// Only a positive user id counts as registered. For 0 or a negative id, login is
			// skipped, profile stays null and REGISTER_FAILED is sent.
			if (userid > 0) {
				profile = SessionManager.getInstance().getCmdService().login(SessionManager.imsi, mobile, null, null,
						SessionManager.current_latitude_d, SessionManager.current_longitude_d);
			}
			Message msg = new Message();
			if (profile != null) {
				SessionManager.userProfile = profile;
				SessionManager.mobile = profile.mobile;
				SessionManager.isLogined = true;
				// The mobile is written to Config and flushed at once, without waiting for
				// BailinMain's onStop to write the settings.
				Config.getmInstance().PString("SavedLoginMobile", profile.mobile);
				try {
					Config.getmInstance().PWrite();
				} catch (IOException e) {
					// A failed write is only logged; the login still counts as successful.
					Log.e(TAG, "cannot save the mobile: " + e.getMessage());
				}
				msg.what = REGISTER_SUCCESSFULLY;
			} else {
				msg.what = REGISTER_FAILED;
			}
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 邀请码: asked for when the box is ticked; cancelling unticks it.
	 */
	private void askInviteCode() {
		final EditText inviteCodeET = new EditText(this);
		inviteCodeET.setHint(R.string.invitecode_hint);
		// The number keyboard still allows empty text or a value too big for an int, such as
		// "99999999999". Both make parseInt throw, and the catch then unticks the box.
		inviteCodeET.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setTitle(R.string.i_have_invitecode).setView(inviteCodeET)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							invitecode = Integer.parseInt(inviteCodeET.getText().toString().trim());
						} catch (NumberFormatException e) {
							// Unticking fires the checkbox listener, which sets invitecode back to
							// 0.
							inviteCodeCB.setChecked(false);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel unticks the box, and through the listener the code returns to 0.
						inviteCodeCB.setChecked(false);
					}
				}).create().show();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
