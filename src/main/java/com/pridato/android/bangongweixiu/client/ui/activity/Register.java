/*
 * Collects a mobile number, an SMS check code and an optional invite code, then registers and logs
 * in through the ICommand held by SessionManager. Each network command runs on a new thread, and
 * its outcome comes back as a message to mHandler. mHandler runs on the main thread, dismisses the
 * progress dialog kept in registerPD and updates the screen. Both check-code buttons share one
 * listener.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.service.serviceIpc.ICommand;

import java.io.IOException;

/**
 * 注册：手机号，短信验证码，可选的邀请码。
 * After registering, the user is logged in and the mobile is saved as SavedLoginMobile.
 */
public class Register extends Activity {

	private EditText mobileET;
	private EditText checkCodeET;
	private EditText inviteCodeET;
	private CheckBox inviteCodeCB;
	private TextView checkCodeToastTV;
	private View getCheckCodeAgainBtn;
	/**
	 * Set by whichever listener started the latest command; mHandler dismisses it when that
	 * command's message arrives.
	 */
	private ProgressDialog registerPD;

	/**
	 * Message codes sent from the worker threads to mHandler; as constant fields they can label
	 * the switch cases below.
	 */
	private final int GET_CHECK_CODE_COMPLETED = 0;
	private final int REGISTER_SUCCESSFULLY = 1;
	private final int REGISTER_FAILED = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		findViewById(R.id.register_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mobileET = (EditText) findViewById(R.id.register_mobile);
		checkCodeET = (EditText) findViewById(R.id.register_checkCode);
		checkCodeToastTV = (TextView) findViewById(R.id.check_code_toast);
		getCheckCodeAgainBtn = findViewById(R.id.get_checkCode_again);

		// 邀请码输入框，勾选"我有邀请码"后显示
		inviteCodeCB = (CheckBox) findViewById(R.id.invite_code_checkbox);
		// Built in code rather than in the layout and inserted right after the checkbox in the
		// same parent, so it appears directly under the checkbox when shown.
		inviteCodeET = new EditText(this);
		inviteCodeET.setHint(R.string.invitecode_hint);
		inviteCodeET.setInputType(InputType.TYPE_CLASS_NUMBER);
		// At most nine digits keeps the later Integer.parseInt within int range: 999999999 is
		// below 2147483647.
		inviteCodeET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		inviteCodeET.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) inviteCodeCB.getParent();
		parent.addView(inviteCodeET, parent.indexOfChild(inviteCodeCB) + 1);
		inviteCodeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// GONE also takes the field out of the layout, so the screen closes up when
				// unchecked; its text is kept but only read while the box is checked.
				inviteCodeET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		findViewById(R.id.get_checkCode_btn).setOnClickListener(mGetCheckCodeListener);
		// The resend button only becomes visible after the first code request completes, and it
		// reuses the same listener.
		getCheckCodeAgainBtn.setOnClickListener(mGetCheckCodeListener);
		findViewById(R.id.register_btn).setOnClickListener(mRegisterListener);
	}

	private View.OnClickListener mGetCheckCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String mobile = mobileET.getText().toString().trim();
			// An invalid number stops here, before any dialog or thread is created.
			if (!Util.isMobileNum(mobile)) {
				CustomToast.showMessage(getApplication(), getString(R.string.please_input_correct_mobile));
				return;
			}
			registerPD = CustomProgressDialog.showForCmdGetCheckCode(Register.this);
			new Thread() {
				@Override
				public void run() {
					try {
						// Blocking call whose result is not used, so the completed message is sent
						// as soon as it returns.
						SessionManager.getInstance().getCmdService().getCheckCode(mobile);
						mHandler.sendEmptyMessage(GET_CHECK_CODE_COMPLETED);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	};

	private View.OnClickListener mRegisterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String mobile = mobileET.getText().toString().trim();
			final String checkCode = checkCodeET.getText().toString().trim();
			// Not trimmed, unlike the other fields; it is parsed only when the checkbox is ticked
			// and the text is not empty.
			String inviteCode = inviteCodeET.getText().toString();
			if (!Util.isMobileNum(mobile)) {
				CustomToast.showMessage(getApplication(), getString(R.string.please_input_correct_mobile));
				return;
			}
			if (checkCode.length() == 0) {
				CustomToast.showMessage(getApplication(), getString(R.string.checkCode_cannot_empty));
				return;
			}
			// 0表示没有邀请码
			final int invcode = (inviteCodeCB.isChecked() && inviteCode.length() > 0) ? Integer.parseInt(inviteCode) : 0;
			registerPD = CustomProgressDialog.showForCmdRegister(Register.this);
			new Thread() {
				@Override
				public void run() {
					try {
						ICommand cmdService = SessionManager.getInstance().getCmdService();
						// A positive user id means the account was created; login then runs with
						// the same mobile and position to fetch the profile.
						int userid = cmdService.register(checkCode, SessionManager.imsi, null, null, null, mobile, invcode,
								SessionManager.current_latitude_d, SessionManager.current_longitude_d);
						Profile userProfile = null;
						if (userid > 0) {
							userProfile = cmdService.login(SessionManager.imsi, mobile, null, null,
									SessionManager.current_latitude_d, SessionManager.current_longitude_d);
						}
						// A failed register and a failed login both end in REGISTER_FAILED, which
						// the user sees as a wrong check code.
						if (userProfile != null) {
							// The rest of the app reads these session fields; setting isLogined
							// lets the CmdService sync loop start syncing.
							SessionManager.mobile = mobile;
							SessionManager.userProfile = userProfile;
							SessionManager.isLogined = true;
							// 保存登录号码，下次启动自动登录
							Config.getmInstance().PString("SavedLoginMobile", mobile);
							try {
								// A write failure is only logged; the session is already logged
								// in, and success is still reported.
								Config.getmInstance().PWrite();
							} catch (IOException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(REGISTER_SUCCESSFULLY);
						} else {
							mHandler.sendEmptyMessage(REGISTER_FAILED);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs first for every message, so each command's dialog closes whatever the outcome.
			registerPD.dismiss();
			switch (msg.what) {
			case GET_CHECK_CODE_COMPLETED:
				checkCodeToastTV.setVisibility(View.VISIBLE);
				getCheckCodeAgainBtn.setVisibility(View.VISIBLE);
				break;
			case REGISTER_SUCCESSFULLY:
				// Closes the screen and returns to the activity that opened it.
				finish();
				break;
			case REGISTER_FAILED:
				CustomToast.showMessage(getApplication(), getString(R.string.checkCode_wrong));
				break;
			}
		}
	};
}
