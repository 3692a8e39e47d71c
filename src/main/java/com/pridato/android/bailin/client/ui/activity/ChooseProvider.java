/*
 * Lets the user pick providers near the current location for a request passed in through intent
 * extras, then posts the request with the chosen providers' phone numbers. onCreate reads the
 * extras and shows a progress dialog. It then starts a worker thread that fetches providers and
 * reports back as messages through mMessenger to mHandler, which runs on the main thread and fills
 * the adapter or shows the empty view. Tapping a row toggles the Provider's choosed flag and its
 * checkbox together. The post button collects flagged providers, posts on another thread, and
 * finishes with SUCCESS_RESULT_CODE when the server's reason is 0.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.ProviderListAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Provider;

import java.util.List;

public class ChooseProvider extends Activity {
	private static final String TAG = ChooseProvider.class.getSimpleName();

	/**
	 * Extra keys for the request's name, pay, time in hours and description; ConfirmPost fills
	 * them before starting this activity with FLAG as the request code.
	 */
	public static final String NameTAG = "reqName";
	public static final String PayTAG = "reqPay";
	public static final String TimeTAG = "reqTime";
	public static final String DescriptionTAG = "reqDescription";

	public static final int FLAG = 10;
	/**
	 * Result code set after a successful post; ConfirmPost checks for it in onActivityResult so
	 * that it finishes as well.
	 */
	public static final int SUCCESS_RESULT_CODE = 2;

	private ListView providerList;
	private ProviderListAdapter providerListAdapter;

	private Button backBtn;
	private Button postBtn;

	private String reqName;
	private String reqPay;
	private int reqTime;
	private String reqDescription;

	private String phoneNumbers;

	private ProgressDialog getProvidersPD;
	private ProgressDialog postRequestPD;

	/**
	 * Keeps the model flag and the row's checkbox in step; the post button reads only choosed, so
	 * toggling only the checkbox would not change what is sent.
	 */
	private AdapterView.OnItemClickListener itemClickListener =
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes the adapter's current list, so it must be the same list the
				// ListView is showing.
				Provider provider = providerListAdapter.getProviderList().get(position);
				if (provider.choosed == 1) {
					provider.choosed = 0;
				}
				else {
					provider.choosed = 1;
				}

				CheckBox cBox = (CheckBox)view.findViewById(R.id.provider_ckbx);
				if (cBox.isChecked()) {
					cBox.setChecked(false);
				}
				else {
					cBox.setChecked(true);
				}
			}

	};

	/**
	 * Message codes passed between the worker threads and mHandler; they are separate from
	 * ConfirmPost's constants of the same names.
	 */
	private final int GET_PROVIDERS_SUCCESSFULLY = 0;
	private final int GET_PROVIDERS_FAILED = 1;
	private final int POST_REQUEST_SUCCESSFULLY = 2;
	private final int POST_REQUEST_FAILED = 3;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and can
	 * touch views and dialogs that the worker threads must not.
	 */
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
				// Reached for a null or empty result and after a RemoteException; the list stays
				// empty and the empty-state view is shown.
				findViewById(R.id.provider_liset_empty).setVisibility(View.VISIBLE);

				break;

			case POST_REQUEST_SUCCESSFULLY:
				postRequestPD.dismiss();
				CustomToast.showMessage(
						getApplication(),
						getResources().getString(R.string.post_successfully));
				setResult(SUCCESS_RESULT_CODE);
				finish();

				break;

			case POST_REQUEST_FAILED:
				postRequestPD.dismiss();
				// arg1 holds the server's reason; on the exception path the message is sent empty,
				// so arg1 is 0 and that code is looked up.
				int errNo = msg.arg1;
				CustomToast.showMessage(getApplication(),
						SessionManager.errorMessages.getErrMsg(errNo));
				// No result is set here, so the caller gets the default canceled result instead of
				// SUCCESS_RESULT_CODE.
				finish();

				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * send() declares RemoteException, so the catch blocks below fall back to posting on mHandler
	 * directly.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_provider);

		Intent intent = getIntent();
		reqName = intent.getStringExtra(NameTAG);
		reqPay = intent.getStringExtra(PayTAG);
		// The time defaults to 72 when the extra is missing.
		reqTime = intent.getIntExtra(TimeTAG, 72);
		reqDescription = intent.getStringExtra(DescriptionTAG);

		providerList = (ListView)findViewById(R.id.provider_list);
		providerList.setClickable(true);
		providerList.setOnItemClickListener(itemClickListener);

		providerListAdapter = new ProviderListAdapter(getApplication());

		providerList.setAdapter(providerListAdapter);

		getProvidersPD = CustomProgressDialog.showGetProviders(this);
		// To get nearby providers.
		new Thread() {

			@Override
			public void run() {

				try {
					List<Provider> providers = SessionManager.getInstance()
					.getCmdService().getProviers(reqName, 
							SessionManager.current_latitude_d, SessionManager.current_longitude_d);

					if (providers != null && providers.size() > 0) {
						// The list goes with the success message: the handler hands it to the
						// adapter on the main thread, where the ListView reads it.
						Message message = new Message();
						message.what = GET_PROVIDERS_SUCCESSFULLY;
						message.obj = providers;
						mMessenger.send(message);
					}
					else {
						Message message = new Message();
						message.what = GET_PROVIDERS_FAILED;
						mMessenger.send(message);
					}

				} catch (RemoteException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_PROVIDERS_FAILED);
				}
			}
		}.start();


		backBtn = (Button)findViewById(R.id.choose_provider_back_btn);
		backBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		postBtn = (Button)findViewById(R.id.advanced_post_request);
		postBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder sBuilder = new StringBuilder();
				// Builds a comma-separated list with a trailing comma; for example, ticked
				// providers with numbers A and B give "A,B,", and with none ticked phoneNumbers is
				// empty.
				int size = providerListAdapter.getProviderList().size();
				if (size > 0) {
					for (int i=0; i<size; i++) {
						Provider provider = providerListAdapter.getProviderList().get(i);
						if (provider.choosed == 1) {
							sBuilder.append(provider.phoneNumber + ",");
						}
					}		
				}

				phoneNumbers = sBuilder.toString();
				Log.e(TAG, "phoneNumbers: " + sBuilder.toString());

				// Prefixes the app name unless the name already starts with '我'; charAt(0) throws
				// if the name is empty.
				if (reqName.charAt(0) != '我') {
					reqName = getString(R.string.app_name).concat(reqName);
				}

				// Kept in a field so mHandler can dismiss it when either result message arrives.
				postRequestPD = CustomProgressDialog.showForCmdPost(ChooseProvider.this);
				// To post the request with providers chosen.
				new Thread() {

					@Override
					public void run() {

						try {
							CommitResult result = SessionManager.getInstance()
							.getCmdService()
							.postRequest(reqName, reqPay, reqTime, reqDescription, 
									SessionManager.current_latitude_d, SessionManager.current_longitude_d, 
									phoneNumbers);

							int reason = result.reason;
							if (reason == 0) {

								Message message = new Message();
								message.what = POST_REQUEST_SUCCESSFULLY;
								mMessenger.send(message);
							}
							else {

								Message message = new Message();
								message.arg1 = reason;
								message.what = POST_REQUEST_FAILED;
								mMessenger.send(message);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Any exception, including a null result making result.reason throw,
							// ends in the failure message with arg1 0.
							mHandler.sendEmptyMessage(POST_REQUEST_FAILED);
						}
					}
				}.start();
			}
		});
	}
}
