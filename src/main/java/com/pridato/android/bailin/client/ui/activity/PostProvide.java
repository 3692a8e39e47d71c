/*
 * Activity that lists the current user's provides, deletes one after the user taps it and
 * confirms, and opens screens to add a provide or to register. Each remote call to
 * SessionManager's command service runs on a new background thread and reports back as a Message
 * through mMessenger to mHandler, which dismisses the matching progress dialog and refreshes the
 * list. The list data is changed through static MyProvideAdapter methods, and then
 * notifyDataSetChanged is called on the instance. Login state is shared through static
 * SessionManager fields: onCreate may log in first, and onResume shows a register prompt when
 * there is no session and no mobile number.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Provide;

import java.util.List;

public class PostProvide extends Activity{
	private static final String TAG = PostProvide.class.getSimpleName();
	
	/**
	 * Result code that onActivityResult, together with the ADD_PROVIDE request code, takes as the
	 * signal to refresh the list.
	 */
	public static int ADD_PROVIDE_COMPLETED = 4;
	
	/**
	 * Message.what codes handled only by mHandler, so they only need to differ from one another
	 * inside its switch.
	 */
	private static final int UPDATE_PROVIDES_COMPLETED = 0;
	private static final int DELETE_PROVIDE_SUCCESSFULLY = 1;
	private static final int DELETE_PROVIDE_FAILED = 4;
	
	private ListView my_provides_lv;
	private MyProvideAdapter myProvideAdapter;
	private Button addProvideBtn;
	private Button my_provides_register;
	private LinearLayout my_provides_not_registered;
	private ProgressDialog updateMyProvidesPD;
	private ProgressDialog deleteProvidePD;
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private int ADD_PROVIDE = 0;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and dialogs.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			// Also sent after a failed fetch, so the progress dialog is dismissed on both paths;
			// an empty adapter shows the empty view and a toast instead of a refresh.
			case UPDATE_PROVIDES_COMPLETED:
				updateMyProvidesPD.dismiss();
				if (myProvideAdapter.getCount() == 0){
					CustomToast.showMessage(getApplication(), getString(R.string.no_provides));
					findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
				}else{
					myProvideAdapter.notifyDataSetChanged();
				}
				break;
			// arg1 carries the deleted provide's id, so the row is removed locally by id before
			// the list and the empty view are refreshed.
			case DELETE_PROVIDE_SUCCESSFULLY:
				deleteProvidePD.dismiss();
				MyProvideAdapter.deleteProvide(msg.arg1);
				myProvideAdapter.notifyDataSetChanged();
				if (myProvideAdapter.getCount() == 0){
					findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.my_provides_empty).setVisibility(View.GONE);
				}
				break;
			// Reached on a null result, a nonzero reason or a RemoteException, and shows the
			// service's last error text.
			case DELETE_PROVIDE_FAILED:
				deleteProvidePD.dismiss();
				try{
					String errMsg = SessionManager.getInstance().getCmdService().getLastError();
					CustomToast.showMessage(getApplication(), errMsg);
				}catch (RemoteException e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Lets the worker threads post results to mHandler; send can throw RemoteException, and the
	 * callers then fall back to mHandler directly.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_provides);
		
		my_provides_lv = (ListView)findViewById(R.id.my_provides_lv);
		
		myProvideAdapter = new MyProvideAdapter(this.getApplication());
		
		my_provides_lv.setAdapter(myProvideAdapter);
		my_provides_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId){
				// Captured as final so the delete thread still has the id after the dialog closes.
				final int id = ((Provide)myProvideAdapter.getItem(position)).id;
				Dialog deleteProvideDialog = new AlertDialog.Builder(PostProvide.this)
				.setTitle(getString(R.string.delete_provide))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int wId){
						deleteProvidePD = CustomProgressDialog.showForDeleteProvide(PostProvide.this);
						new Thread(){
							public void run(){
								try{
									CommitResult cr = SessionManager.getInstance().getCmdService().deleteProvideById(id);
									// Success requires a non-null result with reason 0; every
									// other outcome is reported as a failure.
									if (cr != null && cr.reason == 0){
										Message msg = new Message();
										msg.what = DELETE_PROVIDE_SUCCESSFULLY;
										msg.arg1 = id;
										mMessenger.send(msg);
									}else{
										Message msg = new Message();
										msg.what = DELETE_PROVIDE_FAILED;
										mMessenger.send(msg);
									}
								}catch (RemoteException e){
									e.printStackTrace();
									// Sends the failure code straight to the handler so the delete
									// progress dialog is still dismissed.
									mHandler.sendEmptyMessage(DELETE_PROVIDE_FAILED);
								}
							}
						}.start();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.create();
				deleteProvideDialog.show();
			}
		});
		addProvideBtn = (Button)findViewById(R.id.add_provide);
		addProvideBtn.setOnClickListener(new AddProvideListener());
		
		my_provides_not_registered = (LinearLayout)findViewById(R.id.my_provides_not_registered);
		
		my_provides_register = (Button)findViewById(R.id.my_provides_register);
		my_provides_register.setOnClickListener(new RegisterListener());
		
		// Logs in on a background thread when a mobile number is known but there is no session
		// yet. The isLogined check below does not wait for this thread, which loads the provides
		// itself once logged in.
		if (SessionManager.mobile != null && SessionManager.isLogined == false){
			new Thread(){
				public void run(){
					try{
						// Logs in with the stored imsi, mobile and current coordinates and no
						// extra credentials; a null profile counts as a failed login.
						Profile profile = SessionManager.getInstance().getCmdService().login(SessionManager.imsi, SessionManager.mobile, null, null, SessionManager.current_latitude_d, SessionManager.current_longitude_d);
						if (profile != null){
							SessionManager.isLogined = true;
							SessionManager.mobile = profile.mobile;
							SessionManager.userProfile = profile;
							// The load shows a progress dialog, so it has to be started on the UI
							// thread.
							runOnUiThread(new Runnable(){
								public void run(){
									updateMyProvidesView();
								}
							});
						}else{
							SessionManager.isLogined = false;
						}
					}catch (RemoteException e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		// Fetches only when a session already exists and the adapter is empty, so the list is not
		// loaded a second time when items are already there.
		if (SessionManager.isLogined && myProvideAdapter.getCount() == 0){
			updateMyProvidesView();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// The register prompt appears only when there is no session and no mobile number; a known
		// number is taken as a login in progress.
		if (SessionManager.isLogined == false && SessionManager.mobile == null){
			my_provides_not_registered.setVisibility(View.VISIBLE);
		}else{
			my_provides_not_registered.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.e(TAG, "onDestroy...");
	}
	
	@Override
	public void onBackPressed(){
		Log.e(TAG, "onBackPressed");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void updateMyProvidesView(){
		updateMyProvidesPD = CustomProgressDialog.showForUpdateMyProvides(this);
		new Thread(){
			public void run(){
				try{
					// Reads SessionManager.userProfile.id, so this needs a completed login to have
					// set userProfile.
					List<Provide> myProvideList = SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id);
					MyProvideAdapter.addMyProvideList(myProvideList);
					Message msg = new Message();
					msg.what = UPDATE_PROVIDES_COMPLETED;
					mMessenger.send(msg);
				}catch (RemoteException e){
					e.printStackTrace();
					// Still reports completion so the dialog closes; the list then shows whatever
					// the adapter already holds.
					mHandler.sendEmptyMessage(UPDATE_PROVIDES_COMPLETED);
				}
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.e(TAG, "requestCode: "+requestCode+" resultCode: "+resultCode);
		// Only notifies the adapter and makes no fetch, so the list shows whatever the adapter's
		// data holds when AddProvide returns.
		if (requestCode == ADD_PROVIDE && resultCode == ADD_PROVIDE_COMPLETED){
			myProvideAdapter.notifyDataSetChanged();
			if (myProvideAdapter.getCount() == 0){
				findViewById(R.id.my_provides_empty).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.my_provides_empty).setVisibility(View.GONE);
			}
		}
	}
	
	private class AddProvideListener implements View.OnClickListener{
		public void onClick(View v){
			if (!Util.isNetworkEnabled(getApplication())){
				CustomToast.showMessage(getApplication(), getString(R.string.network_not_enabled));
			}else{
				// Caps the user at two provides: the add screen opens only when the list holds 0
				// or 1 items, and otherwise a toast is shown.
				if (myProvideAdapter.getCount() < 2){
					Intent addProvideIntent = new Intent();
			    	addProvideIntent.setClass(PostProvide.this, AddProvide.class);
			    	PostProvide.this.startActivityForResult(addProvideIntent, ADD_PROVIDE);
				}else{
					CustomToast.showMessage(getApplication(), getString(R.string.too_many_provides));
				}
			}
		}
	}
	
	/**
	 * Opens the Register screen from the not-registered prompt shown in onResume.
	 */
	private class RegisterListener implements View.OnClickListener{
		public void onClick(View v){
			Intent registerIntent = new Intent();
			registerIntent.setClass(PostProvide.this, Register.class);
			startActivity(registerIntent);
		}
	}
}
