/*
 * Shows the signed-in user's provides in a list and lets the user delete one after confirming, add
 * one (at most two in total), or open registration. Worker threads call the session's command
 * service and report back by sending Message objects through mMessenger to mHandler. The handler
 * dismisses the matching progress dialog, updates the adapter's data through MyProvideAdapter's
 * static methods, and switches the empty-list view. onCreate may start an auto-login thread that
 * loads the list once login succeeds; otherwise the list loads only when already logged in and the
 * adapter is empty.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;

import java.util.List;

public class PostProvide extends Activity {
	private static final String TAG = PostProvide.class.getSimpleName();
	
	/**
	 * onActivityResult refreshes the list only when AddProvide returns this result code.
	 */
	public static int ADD_PROVIDE_COMPLETED = 4;
	
	private ListView my_provides_lv;
	private MyProvideAdapter myProvideAdapter;
	private Button addProvideBtn;
	// my provides not registered
	private LinearLayout my_provides_not_registered;
	private Button my_provides_register;
	
	private ProgressDialog updateMyProvidesPD;
	/**
	 * Values for msg.what handled by mHandler (0, 1 and 4); they must stay distinct from each
	 * other.
	 */
	private static final int UPDATE_PROVIDES_COMPLETED = 0;
	private ProgressDialog deleteProvidePD;

	
	private static final int DELETE_PROVIDE_SUCCESSFULLY = 1;

	private static final int DELETE_PROVIDE_FAILED = 4;
	
	/**
	 * Request code for AddProvide; onActivityResult checks it together with ADD_PROVIDE_COMPLETED.
	 */
	private int ADD_PROVIDE = 0;

	/**
	 * Built while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch views and dialogs.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// update my provides
			case UPDATE_PROVIDES_COMPLETED: {
				PostProvide.this.updateMyProvidesPD.dismiss();
				// An empty result shows a toast and the empty view and skips notifyDataSetChanged.
				if(PostProvide.this.myProvideAdapter.getCount() == 0) {
					CustomToast.showMessage(PostProvide.this.getApplication(), PostProvide.this.getString(R.string.no_provides));
					PostProvide.this.findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
					break;
				} else {
					PostProvide.this.myProvideAdapter.notifyDataSetChanged();
				}
				break;
			}
			// delete successfully
			case DELETE_PROVIDE_SUCCESSFULLY: {
				PostProvide.this.deleteProvidePD.dismiss();
				// arg1 carries the id of the provide that the delete thread removed on the server.
				int id = msg.arg1;
				MyProvideAdapter.deleteProvide(id);
				PostProvide.this.myProvideAdapter.notifyDataSetChanged();
				if(PostProvide.this.myProvideAdapter.getCount() == 0) {
					PostProvide.this.findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
				} else {
					PostProvide.this.findViewById(R.id.my_provides_empty).setVisibility(View.GONE);
				}
				break;
			}
            // delete failed
			case DELETE_PROVIDE_FAILED: {
				PostProvide.this.deleteProvidePD.dismiss();
				try {
					// The reason comes from the service's last error; if reading it fails, only
					// the stack trace is printed and no toast appears.
					String errMsg = SessionManager.getInstance().getCmdService().getLastError();
					CustomToast.showMessage(PostProvide.this.getApplication(), errMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
		
	};
	
	/**
	 * Lets worker threads post to mHandler; Messenger.send declares RemoteException, which is why
	 * the senders catch it.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_provides);
		
		my_provides_lv = (ListView)findViewById(R.id.my_provides_lv);
		myProvideAdapter = new MyProvideAdapter(this.getApplication());
		my_provides_lv.setAdapter(myProvideAdapter);
		my_provides_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Read on the UI thread and captured as final so the delete thread can use it.
				final int id = ((Provide)myProvideAdapter.getItem(position)).id;
				AlertDialog dlg = new AlertDialog.Builder(PostProvide.this).setTitle(PostProvide.this.getString(R.string.delete_provide))
					.setPositiveButton(PostProvide.this.getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						// Stored in a field before the thread starts so the DELETE cases in
						// mHandler can dismiss it.
						PostProvide.this.deleteProvidePD = CustomProgressDialog.showForDeleteProvide(PostProvide.this);
							new Thread() {

								@Override
								public void run() {
									try {
										CommitResult result = SessionManager.getInstance().getCmdService().deleteProvideById(id);
										// A null result or any nonzero reason counts as failure,
										// for example reason 1 leads to DELETE_PROVIDE_FAILED.
										if(result == null || result.reason != 0) {
											Message msg = new Message();
											msg.what = DELETE_PROVIDE_FAILED;
											PostProvide.this.mMessenger.send(msg);
										} else {
											Message msg = new Message();
											msg.what = DELETE_PROVIDE_SUCCESSFULLY;
											msg.arg1 = id;
											PostProvide.this.mMessenger.send(msg);
											}
									} catch (RemoteException e) {
										e.printStackTrace();
										// Falls back to the Handler directly, so the dialog is
										// still dismissed when the service call or the send
										// throws.
										PostProvide.this.mHandler.sendEmptyMessage(DELETE_PROVIDE_FAILED);
									}
								}
								
							}.start();
						}
						
					})
					.setNegativeButton(PostProvide.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						// Cancel does nothing further; the AlertDialog closes itself when a button
						// is pressed.
						public void onClick(DialogInterface dialog, int which) {
							
						}
						
					})
					.create();
				dlg.show();
				
			}
			
		});
		addProvideBtn = (Button)this.findViewById(R.id.add_provide);
		
		addProvideBtn.setOnClickListener(new AddProvideListener());
		
		// my provides not registered
		my_provides_not_registered = (LinearLayout)this.findViewById(R.id.my_provides_not_registered);
		my_provides_register = (Button)this.findViewById(R.id.my_provides_register);
		my_provides_register.setOnClickListener(new RegisterListener());

		// Auto-login when a mobile is known but the session is not logged in. This thread is not
		// awaited, so the isLogined check below sees the state from before this attempt; the
		// thread loads the provides itself once logged in.
		if(SessionManager.mobile != null && !SessionManager.isLogined) {
			new Thread() {

				@Override
				public void run() {
					try {
						// Logs in with the stored imsi, the mobile and the current coordinates,
						// passing null for the two middle arguments.
						Profile userProfile = SessionManager.getInstance().getCmdService().login(SessionManager.imsi, SessionManager.mobile, null, null, SessionManager.current_latitude_d, SessionManager.current_longitude_d);
						if(userProfile != null) {
							SessionManager.isLogined = true;
							SessionManager.mobile = userProfile.mobile;
							SessionManager.userProfile = userProfile;
							// updateMyProvidesView shows a progress dialog, so it has to run on
							// the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									updateMyProvidesView();
								}
							});
						} else {
							SessionManager.isLogined = false;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			}.start();
		}
		
		// The count check skips a reload when the adapter already holds entries from an earlier
		// load.
		if(SessionManager.isLogined) {
			if(myProvideAdapter.getCount() == 0) {
				updateMyProvidesView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The registration prompt is hidden once the user is logged in or a mobile number is
		// known.
		if(SessionManager.isLogined || SessionManager.mobile != null) {
			this.my_provides_not_registered.setVisibility(View.GONE);
		} else {
			my_provides_not_registered.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy...");
	}

	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed");
		// Back opens the home screen instead of finishing, so this activity stays in its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private class AddProvideListener implements View.OnClickListener {

		public void onClick(View v) {
			if(!Util.isNetworkEnabled(PostProvide.this.getApplication())) {
				CustomToast.showMessage(PostProvide.this.getApplication(), PostProvide.this.getString(R.string.network_not_enabled));
			} else {
				// Adding is allowed only with 0 or 1 provides; with 2 the too_many_provides toast
				// is shown.
				if(myProvideAdapter.getCount() < 2) {
					Intent intent = new Intent();
					intent.setClass(PostProvide.this, AddProvide.class);
					PostProvide.this.startActivityForResult(intent, ADD_PROVIDE);
				} else {
					CustomToast.showMessage(PostProvide.this.getApplication(), PostProvide.this.getString(R.string.too_many_provides));
				}
			}
			
		}
		
	}
	
	private void updateMyProvidesView() {
		updateMyProvidesPD = CustomProgressDialog.showForUpdateMyProvides(this);
		
		new Thread() {

			@Override
			public void run() {
				try {
					// Needs SessionManager.userProfile to be set, so callers run this only after
					// login has succeeded.
					List<Provide> provides = SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id);
						MyProvideAdapter.addMyProvideList(provides);
						Message msg = new Message();
						msg.what = UPDATE_PROVIDES_COMPLETED;
						PostProvide.this.mMessenger.send(msg);
					
				} catch (RemoteException e) {
					e.printStackTrace();
					// Still sends UPDATE_PROVIDES_COMPLETED so the progress dialog is dismissed,
					// and the empty view is shown if nothing was loaded.
					PostProvide.this.mHandler.sendEmptyMessage(UPDATE_PROVIDES_COMPLETED);
				}
				
			}
			
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
		// refresh after a provide has been added
		if(requestCode == ADD_PROVIDE && resultCode == ADD_PROVIDE_COMPLETED) {
			// Redraws from the adapter's current data without asking the service again, then
			// switches the empty view to match the count.
			this.myProvideAdapter.notifyDataSetChanged();
			if(myProvideAdapter.getCount() == 0) {
				findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.my_provides_empty).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the Register screen from the not-registered prompt.
	 */
	private class RegisterListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PostProvide.this, Register.class);
			startActivity(intent);
		}
		
	}
	
}
