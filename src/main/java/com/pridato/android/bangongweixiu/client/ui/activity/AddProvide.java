/*
 * Screen for creating a new provide entry. The user taps the round image to take a camera photo,
 * enters a name and description, and presses add. The camera writes the full photo to a temp file
 * on external storage, and updatePhoto decodes it downsampled and scales it to 150x150. Pressing
 * add validates the text, shows a progress dialog and calls addProvide on SessionManager's command
 * service from a worker thread. On success the entry goes into MyProvideAdapter and the scaled
 * bitmap is cached as a PNG named after the thumbnail file. The worker reports back through
 * mMessenger to mHandler, which dismisses the dialog. It then either finishes with
 * ADD_PROVIDE_COMPLETED or toasts the service's last error.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.view.RoundImageView;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddProvide extends Activity {

	private static final String TAG=AddProvide.class.getSimpleName();
	private Button backBtn;
	
	private Button addBtn;
	private String name;
	private String description;
	private String photo_path;
	
	private Bitmap photo;
	private EditText nameET;
	private EditText descriptionET;
	private RoundImageView photoIV;
	
	/**
	 * Temp file in the external storage root where the camera writes the full photo. updatePhoto
	 * reads the same path.
	 */
	private String tmp_provide_image = "iwant_my_provide.png";
	
	/**
	 * Relative path; onCreate prefixes the external storage directory to build
	 * SD_CACHE_PROVIDE_FOLDER.
	 */
	private String CACHE_PROVIDE_FOLDER="/com.pridato.cache/image/provides/";
	private String SD_CACHE_PROVIDE_FOLDER;
	private final int TAKE_PHOTO=0;
	private final int PHOTO_WIDTH=150;
	private final int PHOTO_HEIGHT=150;
	
	private ProgressDialog addProvidePD;
	
	/**
	 * Values of message.what sent from the worker thread to mHandler.
	 */
	private final int ADD_PROVIDE_SUCCESSFULLY=0;
	private final int ADD_PROVIDE_FAILED=1;
	
	private Handler mHandler;
	private Messenger mMessenger;
	
	public AddProvide(){
		photo_path=null;
        // The no-argument Handler binds to the looper of the thread constructing the activity.
        // That lets handleMessage dismiss the dialog and finish the screen there.
        mHandler=new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ADD_PROVIDE_SUCCESSFULLY:
					addProvidePD.dismiss();
					setResult(PostProvide.ADD_PROVIDE_COMPLETED);
					finish();
					break;
					
				case ADD_PROVIDE_FAILED:
					addProvidePD.dismiss();
					
					try {
						 // Fetches the reason for the failed add from the service. If that call
						 // throws RemoteException, only the stack trace is printed and no toast
						 // appears.
						 String errMsg= SessionManager.getInstance().getCmdService().getLastError();
						 CustomToast.showMessage(getApplication(), errMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					break;

				default:
					break;
				}
			}
			
		};
		
		mMessenger=new Messenger(mHandler);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_provide);
		
		// The folder is created up front so that the PNG written after a successful add has a
		// directory to go into.
		SD_CACHE_PROVIDE_FOLDER = Environment.getExternalStorageDirectory().toString() + CACHE_PROVIDE_FOLDER;
		File folder = new File(SD_CACHE_PROVIDE_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		photoIV=(RoundImageView)findViewById(R.id.add_provide_photo);
		photoIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without mounted external storage the camera has nowhere to write the temp file,
				// so only a toast is shown.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 下面这句指定调用相机拍照后的照片存储的路径
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(Environment.getExternalStorageDirectory(), tmp_provide_image)));
					startActivityForResult(cameraIntent, TAKE_PHOTO);
					
				} else {
					CustomToast.showMessage(getApplication(), getString(R.string.not_support_sd));
					
				}
			}
		});
		
		nameET=(EditText)findViewById(R.id.add_provide_name);
		descriptionET=(EditText)findViewById(R.id.add_provide_description);
		
		addBtn=(Button)findViewById(R.id.add_provide_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				name=nameET.getText().toString();
				description=descriptionET.getText().toString();

				// Input made only of whitespace counts as empty and stops the add before any
				// dialog or thread starts.
				if(name ==null || name.trim().length()==0){
					CustomToast.showMessage(getApplication(), getString(R.string.please_input_provide_name));
					return;
				}
				
				if(description ==null || description.trim().length()==0){
					CustomToast.showMessage(getApplication(), getString(R.string.please_input_provide_description));
					return;
				}
				
				addProvidePD=CustomProgressDialog.showForAddProvide(AddProvide.this);
				new Thread(){
					public void run() {
				    try {
				    	
				    	// updatePhoto sets photo_path before decoding. If no bitmap came out of
				    	// it, or no photo was taken, the path is cleared so no image is sent.
				    	if(photo == null){
				    		Log.e(TAG, "photo is null");
				    		photo_path=null;
				    	}
				    	
						Provide provide= SessionManager.getInstance().getCmdService().addProvide(name, description, photo_path);
						// A positive id means success; a null result or an id of zero or less is
						// reported as a failure.
						if(provide != null && provide.id >0){
							 MyProvideAdapter.addMyProvide(provide);
							 
							 Message message=new Message();
							 message.what=ADD_PROVIDE_SUCCESSFULLY;
							 //保存到前面默认的文件夹中
							 String thumbnail=provide.thumbnailUrl;
							 Log.e(TAG, "thumbnail: "+thumbnail);
							 // The cache file reuses the last path segment of thumbnailUrl. For
							 // example, a URL ending in /abc.png gives SD_CACHE_PROVIDE_FOLDER +
							 // abc.png. With no slash or no photo, nothing is saved.
							 int indexLastLine= thumbnail.lastIndexOf("/");
							 if(indexLastLine != -1 && photo !=null){
								 
								 String provide_photo_name=thumbnail.substring(indexLastLine+1);
								 String provide_photo_absolute_path=SD_CACHE_PROVIDE_FOLDER+provide_photo_name;
								 File file = new File(provide_photo_absolute_path);
								 Log.e(TAG, "filepath: "+file.getAbsolutePath());
								 try {
										FileOutputStream fos = new FileOutputStream(provide_photo_absolute_path);
										photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
										fos.flush();
										fos.close();
									} catch (IOException ioe){
										ioe.printStackTrace();
									}
							 }
							 // Success is sent only after the PNG write attempt, and an
							 // IOException there still counts as success.
							 mMessenger.send(message);
						}else{
							Message message=new Message();
							message.what=ADD_PROVIDE_FAILED;
							
							mMessenger.send(message);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						// A binder failure posts the failure code directly to mHandler, with the
						// same effect as sending through the Messenger.
						mHandler.sendEmptyMessage(ADD_PROVIDE_FAILED);
					}
				    
				};
				}.start();
				
			}
		});
		
		backBtn=(Button)findViewById(R.id.addprovide_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed capture triggers decoding; a cancelled one keeps the previous photo.
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			updatePhoto();
		}
	}

	private void updatePhoto() {

		try {
			//使用BitmapFactory解码图片
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first pass decodes only the bounds, reading the image size without loading its
			// pixels.
			opts.inJustDecodeBounds=true;
			File file = new File(Environment.getExternalStorageDirectory(),
					tmp_provide_image);		
			 photo_path=file.getAbsolutePath();
			
			BitmapFactory.decodeFile(photo_path, opts);
			int width_tmp = opts.outWidth; // 获取图片的原始宽度
			int height_tmp = opts.outHeight; // 获取图片原始高度
			int widthRatio=1;
			int heightRatio=1;
			// The ratio comes from the longer side, or the height when both are equal. For
			// example, 3000x2000 gives 3000/150 = 20, so inSampleSize is 21.
			if(width_tmp>height_tmp){
				widthRatio=width_tmp/PHOTO_WIDTH;
				heightRatio=widthRatio;
			}else{
				heightRatio=height_tmp/PHOTO_HEIGHT;
				widthRatio=heightRatio;
			}
			
			int ratio = heightRatio;
			
			opts=new BitmapFactory.Options();
			// The +1 keeps inSampleSize at least 1 when the side is under 150 and integer division
			// gives 0.
			opts.inSampleSize=ratio+1;
			opts.inJustDecodeBounds=false;
			
			Bitmap tempBitmap =BitmapFactory.decodeFile(photo_path,opts);
			// The output is always 150x150, so non-square photos are stretched to fit.
			photo=Bitmap.createScaledBitmap(tempBitmap, PHOTO_WIDTH, PHOTO_HEIGHT, true);
			if(tempBitmap!=null){
				if(tempBitmap.isRecycled()){
					tempBitmap.recycle();
				}
			}
			
			photoIV.setImageBitmap(photo);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (photo != null) {
			if (photo.isRecycled()) {
				photo.recycle();
			}
		}
		
	}
}
