/*
 * Lets the user pick providers for a request and then post the request to them. onCreate reads the
 * request fields from the launching intent, fills the list from a background getProviers call, and
 * wires the two buttons. Each background result travels as a Message through mMessenger to
 * mHandler, which runs on the main thread and is the only code that touches the dialogs, the
 * adapter and the views. Row clicks toggle each Provider's choosed flag, and the post button later
 * gathers the chosen providers into a comma-separated phone list. A successful post ends with
 * SUCCESS_RESULT_CODE, so the caller can close as well.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.ProviderListAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Provider;

import java.util.List;

public class ChooseProvider extends Activity {

	private ListView providerList;
	private Button backBtn;
	private Button postBtn;

	/**
	 * Copied from the launching intent in onCreate and handed to the post thread; only reqName is
	 * changed, when it gets its prefix.
	 */
	private String reqName;
	private String reqPay;
	private int reqTime;
	private String reqDescription;
	/**
	 * Rebuilt on each post click and then read by the post thread.
	 */
	private String phoneNumbers;

	/**
	 * Extra keys the launcher must use; ConfirmPost fills all four before it starts this screen
	 * for a result.
	 */
	public static final String NameTAG = "reqName";
	public static final String PayTAG = "reqPay";
	public static final String TimeTAG = "reqTime";
	public static final String DescriptionTAG = "reqDescription";

	/**
	 * Each dialog is shown before its thread starts and is dismissed by mHandler, so it is already
	 * set when the matching message arrives.
	 */
	private ProgressDialog getProvidersPD;
	private ProgressDialog postRequestPD;

	/**
	 * FLAG is the request code that callers pass; SUCCESS_RESULT_CODE is the value
	 * ConfirmPost.onActivityResult checks before it closes itself.
	 */
	public static final int FLAG = 10;
	public static final int SUCCESS_RESULT_CODE = 2;

	private static final String TAG = ChooseProvider.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_provider);

		Intent intent = getIntent();
		reqName = intent.getStringExtra(NameTAG);
		reqPay = intent.getStringExtra(PayTAG);
		// If the time extra is missing, the request uses 72.
		reqTime = intent.getIntExtra(TimeTAG, 72);
		reqDescription = intent.getStringExtra(DescriptionTAG);

		providerList = (ListView) findViewById(R.id.provider_list);
		providerList.setClickable(true);
		providerList.setOnItemClickListener(itemClickListener);
		providerListAdapter = new ProviderListAdapter(getApplication());
		providerList.setAdapter(providerListAdapter);

		// The worker thread never touches views; it only sends messages, which mHandler handles on
		// the main thread.
		getProvidersPD = CustomProgressDialog.showGetProviders(this);
		new Thread() {
			public void run() {
				try {
					List<Provider> providers = SessionManager.getInstance()
							.getCmdService().getProviers(reqName,
									SessionManager.current_latitude_d,
									SessionManager.current_longitude_d);
					// A null list, an empty list and a RemoteException all end in
					// GET_PROVIDERS_FAILED, which shows the empty view instead of rows.
					if (providers != null && providers.size() > 0) {
						// The list goes with the message: the handler gives it to the adapter on
						// the main thread, where the ListView reads it, and then notifies.
						Message msg = new Message();
						msg.what = GET_PROVIDERS_SUCCESSFULLY;
						msg.obj = providers;
						mMessenger.send(msg);
					} else {
						Message msg = new Message();
						msg.what = GET_PROVIDERS_FAILED;
						mMessenger.send(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_PROVIDERS_FAILED);
				}
			};
		}.start();

		backBtn = (Button) findViewById(R.id.choose_provider_back_btn);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		postBtn = (Button) findViewById(R.id.advanced_post_request);

		postBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder sBuilder = new StringBuilder();

				// Only providers whose choosed flag is 1 are included. For example, chosen numbers
				// A and B give "A,B," with a trailing comma, and choosing none gives an empty
				// string.
				int size = providerListAdapter.getProviderList().size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Provider provider = providerListAdapter
								.getProviderList().get(i);
						if (provider.choosed == 1) {
							sBuilder.append(provider.phoneNumber + ",");
						}
					}
				}

				phoneNumbers = sBuilder.toString();

				Log.e(TAG, "phoneNumbers: " + sBuilder.toString());

				// Puts the tab_post text in front unless the name already starts with '我'. The
				// result is stored back in reqName, so the thread below sends the prefixed name.
				if (reqName.charAt(0) != '我') {
					reqName = getString(R.string.tab_post) + reqName;
				}

				postRequestPD = CustomProgressDialog
						.showForCmdPost(ChooseProvider.this);
				new Thread() {
					public void run() {
						try {
							CommitResult result = SessionManager.getInstance()
									.getCmdService().postRequest(reqName,
											reqPay, reqTime, reqDescription,
											SessionManager.current_latitude_d,
											SessionManager.current_longitude_d,
											phoneNumbers);
							// A reason of 0 means success; any other value goes in arg1 so the
							// handler can look up its error text.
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
							// An empty message is sent straight to mHandler with arg1 left at 0,
							// so the error lookup gets code 0.
							mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
						}
					};
				}.start();
			}
		});
	}

	private ProviderListAdapter providerListAdapter;

	/**
	 * Message codes shared by both worker threads and mHandler; each has its own value, so the
	 * switch can tell them apart.
	 */
	private final int GET_PROVIDERS_SUCCESSFULLY = 0;
	private final int GET_PROVIDERS_FAILED = 1;
	private final int POST_REQUEST_SUCCESSFULLY = 2;
	private final int POST_REQUEST_FAILED = 3;

	private Messenger mMessenger;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PROVIDERS_SUCCESSFULLY:
				getProvidersPD.dismiss();
				providerListAdapter.setProviderList((List<Provider>) msg.obj);
				providerListAdapter.notifyDataSetChanged();
				break;
			case GET_PROVIDERS_FAILED:
				getProvidersPD.dismiss();
				View emptyView = findViewById(R.id.provider_liset_empty);
				emptyView.setVisibility(View.VISIBLE);
				break;
			case POST_REQUEST_SUCCESSFULLY:
				postRequestPD.dismiss();
				CustomToast.showMessage(getApplication(),
						getResources().getString(R.string.post_successfully));
				// Result code 2 lets ConfirmPost finish too. The failure branch below finishes
				// without setting a result.
				setResult(SUCCESS_RESULT_CODE);
				finish();
				break;
			case POST_REQUEST_FAILED:
				postRequestPD.dismiss();
				int errNo = msg.arg1;
				CustomToast.showMessage(getApplication(),
						SessionManager.errorMessages.getErrMsg(errNo));
				finish();
				break;
			default:
				break;
			}
		}

	};

	{
		// This block runs after mHandler's initializer because it comes later in the class body;
		// in the reverse order the Messenger would wrap a null handler.
		mMessenger = new Messenger(mHandler);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long arg3) {

			// The post button reads the flag on the Provider object, not the CheckBox. Both are
			// toggled here so the row shows the same state as the flag.
			Provider provider = providerListAdapter.getProviderList().get(pos);

			if (provider.choosed == 1) {
				provider.choosed = 0;
			} else
				provider.choosed = 1;

			CheckBox cBox = (CheckBox) view
					.findViewById(R.id.provider_ckbx);
			if (cBox.isChecked()) {
				cBox.setChecked(false);
			} else
				cBox.setChecked(true);
		}
	};
}
