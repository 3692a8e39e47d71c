/*
 * Shows one user's provides one at a time, with previous and next buttons. onCreate reads the user
 * id and starts a thread that stores the fetched list in provdes. That thread then signals
 * mHandler through mMessenger with a bare message code. The handler dismisses the dialog and shows
 * either the first provide or the "no provides" panel. showProvideInfo moves provide_index and
 * updates the buttons, and both buttons call it with the index shifted by one.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.parcelableBeans.Provide;

import java.util.List;

public class LookForOtherProvides extends Activity {
	private final static String TAG = LookForOtherProvides.class.getSimpleName();
	private final int GET_PROVIDES_SUCCESSFULLY = 0;
	private final int GET_PROVIDES_FAILED = 1;
	
	/**
	 * Key of the extra that holds the user's id. When the key is missing, userid is -1.
	 */
	public static final String USER_ID = "userid";
	
	private int userid;
	/**
	 * This is the index of the provide on screen. It starts at 0 and only showProvideInfo changes
	 * it.
	 */
	private int provide_index = 0;
	private ProgressDialog getHisProvidesPD;
	private List<Provide> provdes;
	
	private TextView nameTV;
	private TextView descriptionTV;
	private Button preBtn, nextBtn, backBtn;
	private ImageView photoIV;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_for_other_provides);
		
		nameTV = (TextView) findViewById(R.id.his_provide_name);
		descriptionTV = (TextView) findViewById(R.id.his_provide_description);
		photoIV = (ImageView) findViewById(R.id.hist_provide_img);
		preBtn = (Button) findViewById(R.id.previous_provide);
		nextBtn = (Button) findViewById(R.id.next_provide);
		backBtn = (Button)findViewById(R.id.other_provides_back_btn);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		
		// A missing extra gives -1, which is passed unchanged to getProvidesByUserId.
		this.userid = getIntent().getIntExtra(USER_ID, -1);
		
		getHisProvidesPD = CustomProgressDialog.showLoadData(this);
		new Thread(){
			public void run(){
				try {
					// The list is written on this worker thread and read on the main thread after
					// the message. The message itself carries only its code, no data.
					provdes = SessionManager.getInstance().getCmdService().getProvidesByUserId(userid);
					if(provdes != null){
						Message message = new Message();
						message.what = GET_PROVIDES_SUCCESSFULLY;
						mMessenger.send(message);
					}else{
						Message message = new Message();
						message.what = GET_PROVIDES_FAILED;
						mMessenger.send(message);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					// The exception may come from the service call or from Messenger.send. Either
					// way the failure code goes straight to mHandler.
					mHandler.sendEmptyMessage(GET_PROVIDES_FAILED);
				}
			}
		}.start();
		
		preBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Previous and next only appear when a neighbour exists, because showProvideInfo
				// sets their visibility.
				showProvideInfo(provide_index-1);
			}
		});
		
		nextBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				showProvideInfo(provide_index+1);
			}
		});
		
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			case GET_PROVIDES_SUCCESSFULLY:
				getHisProvidesPD.dismiss();
				// A non-null but empty list shows the "no provides" panel and hides both
				// navigation buttons.
				if(provdes.size() > 0){
					findViewById(R.id.no_provides_rl).setVisibility(View.GONE);
					findViewById(R.id.his_provides_rl).setVisibility(View.VISIBLE);
					showProvideInfo(provide_index);
				}else{
					findViewById(R.id.no_provides_rl).setVisibility(View.VISIBLE);
					findViewById(R.id.his_provides_rl).setVisibility(View.GONE);
					preBtn.setVisibility(View.GONE);
					nextBtn.setVisibility(View.GONE);
				}
			    break;
			case GET_PROVIDES_FAILED:
				getHisProvidesPD.dismiss();
				// On failure a toast is shown and the empty panel is made visible. his_provides_rl
				// and the buttons are left as they were.
				CustomToast.showMessage(LookForOtherProvides.this.getApplication(), LookForOtherProvides.this.getString(R.string.cannot_get_his_provides));
				findViewById(R.id.no_provides_rl).setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	private Messenger mMessenger = new Messenger(mHandler);
	
	/**
	 * This method fetches the item at index, fills the name, description and thumbnail views, and
	 * then sets the buttons by position. For example, with 3 items: index 0 hides previous and
	 * shows next, index 1 shows both, and index 2 hides next and shows previous. With 1 item,
	 * index 0 hides previous, then the last-item check hides next and leaves previous hidden.
	 */
	private void showProvideInfo(int index){
		provide_index = index;
		Provide provide = provdes.get(provide_index);
		String name = provide.name;
		nameTV.setText(name);
		
		String description = provide.description;
		descriptionTV.setText(description);
		
		String thumbnail = provide.thumbnailUrl;
		// The thumbnail URL goes to the shared downloader as is, with no empty check.
		SessionManager.imageDownloader.download(thumbnail, photoIV);
		
		if(provide_index == 0){
			preBtn.setVisibility(View.GONE);
			if(provdes.size() > 1){
				nextBtn.setVisibility(View.VISIBLE);
			}
		}
		
		if(provide_index == provdes.size()-1){
			nextBtn.setVisibility(View.GONE);
			if(provide_index > 0){
				preBtn.setVisibility(View.VISIBLE);
			}
		}
		
		if(provide_index > 0 && provide_index < provdes.size()-1){
			preBtn.setVisibility(View.VISIBLE);
			nextBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent resume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
