/*
 * Lets the user add a supply item with a name, a description and an optional camera photo. Tapping
 * the photo starts the camera, which writes to a temp file on external storage. onActivityResult
 * then has updatePhoto decode it down to a 150x150 bitmap. Tapping add checks the two fields,
 * shows a progress dialog and calls the remote addProvide on a worker thread. The result comes
 * back as a Message through mMessenger to mHandler on the main thread. That handler dismisses the
 * dialog and either finishes with a result code or shows the service's last error.
 */
package com.pridato.android.bailin.client.ui.activity;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.view.RoundImageView;
import com.pridato.android.bailin.parcelableBeans.Provide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddProvide extends Activity {

	// log tag
	private static final String TAG = AddProvide.class.getSimpleName();
	
	private RoundImageView photoIV;
	private EditText nameET;
	private EditText descriptionET;
	private Button addBtn;     // 增加供应品
	private Button backBtn;
	
	// 拍照时保存的临时文件名
	private String tmp_provide_image = "iwant_my_provide.png";
	/**
	 * Set in onCreate to the external storage root plus CACHE_PROVIDE_FOLDER; uploaded photos are
	 * cached here under the server's thumbnail file name.
	 */
	private String SD_CACHE_PROVIDE_FOLDER; 
	private String CACHE_PROVIDE_FOLDER = "/com.pridato.cache/image/provides/";
	
	/**
	 * Set by updatePhoto to the temp file's absolute path and reset to null before upload when no
	 * bitmap was decoded, so no image path is sent.
	 */
	private String photo_path = null;    // 照片路径
	/**
	 * Request code matched in onActivityResult to recognise the camera's return.
	 */
	private final int TAKE_PHOTO = 0;
	private Bitmap photo;
	
	/**
	 * updatePhoto scales the photo to exactly these dimensions.
	 */
	private final int PHOTO_WIDTH = 150;    
	private final int PHOTO_HEIGHT = 150;
	
	private String name;
	private String description;
	
	private ProgressDialog addProvidePD;
	/**
	 * Message codes for mHandler, sent from the upload thread.
	 */
	private final int ADD_PROVIDE_SUCCESSFULLY = 0;
    private final int ADD_PROVIDE_FAILED = 1;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_provide);

        // The folder path ends in a slash, so file names can be appended directly.
        SD_CACHE_PROVIDE_FOLDER = Environment.getExternalStorageDirectory().toString() + CACHE_PROVIDE_FOLDER;
        File file = new File(SD_CACHE_PROVIDE_FOLDER);
        // 如果文件夹不存在，则创建
        if (!file.exists()) {
        	// mkdirs also creates any missing parent folders.
        	file.mkdirs();
        }
        
        photoIV = (RoundImageView) findViewById(R.id.add_provide_photo);
        photoIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is only started when external storage is mounted, because
				// EXTRA_OUTPUT points to a file on it; otherwise a toast is shown.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The full-size image goes to a fixed temp file at the storage root, so each
					// new capture overwrites the previous one.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tmp_provide_image)));
					startActivityForResult(intent, TAKE_PHOTO);
				}
				else CustomToast.showMessage(AddProvide.this.getApplication(), getString(R.string.not_support_sd));
			}
		});
        
        nameET = (EditText) findViewById(R.id.add_provide_name);
        descriptionET = (EditText) findViewById(R.id.add_provide_description);

        addBtn = (Button) findViewById(R.id.add_provide_btn);
        addBtn.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) {
            	name = nameET.getText().toString();
            	description = descriptionET.getText().toString();
            	
            	// Trimming rejects input made only of spaces; the name is checked before the
            	// description, so only one toast shows at a time.
            	if(name==null || name.trim().length()==0){
            		CustomToast.showMessage(AddProvide.this.getApplication(), getString(R.string.please_input_provide_name));
            	}
            	else if(description==null || description.trim().length()==0){
            		CustomToast.showMessage(AddProvide.this.getApplication(), getString(R.string.please_input_provide_description));
            	}
            	else{
            		// Shown on the UI thread before the worker starts; each outcome path in
            		// mHandler dismisses it.
            		addProvidePD = CustomProgressDialog.showForAddProvide(AddProvide.this);
            		
            		// The remote call runs off the main thread, and the worker sends its result as
            		// a Message to mHandler.
            		new Thread(){
            			@Override
            			public void run(){
            				try {
            					// A photo_path without a decoded bitmap is dropped, so the server
            					// only gets an image when updatePhoto succeeded.
            					if(photo == null) {
            						Log.e(TAG, "photo is null");
            						photo_path = null;
            					}
            					
            					Provide provide = SessionManager.getInstance().getCmdService().addProvide(name, description, photo_path);
            					// Success needs a returned Provide with a positive id; anything
            					// else is reported as a failure.
            					if (provide != null && provide.id > 0) {
            						// The new item is added to the adapter's list before the
            						// activity finishes, so the list screen can show it.
            						MyProvideAdapter.addMyProvide(provide);
                					
            						Message message = new Message();
            						message.what = ADD_PROVIDE_SUCCESSFULLY;
            						
            						// 保存到本地    
                    				String thumbnail = provide.thumbnailUrl;
                    				
                    				Log.e(TAG, "thumbnail: " + thumbnail);
                    				
                    				// The cache file takes its name from the part after the last
                    				// slash, e.g. a thumbnail URL ending in "/a1.png" gives
                    				// SD_CACHE_PROVIDE_FOLDER + "a1.png".
                    				int index = thumbnail.lastIndexOf("/");
                    				// Nothing is cached when the URL has no slash or no photo was
                    				// taken.
                    				if (index != -1 && photo != null) {
                    					String provide_photo_name = thumbnail.substring(index + 1);
                    					String provide_photo_absolute_path = SD_CACHE_PROVIDE_FOLDER + provide_photo_name;
                    					
                    					File file = new File(provide_photo_absolute_path);
                    					Log.e(TAG, "filepath: " + file.getAbsolutePath());
                    					try {
                    						FileOutputStream out = new FileOutputStream(provide_photo_absolute_path);
                    						// PNG is lossless, so the quality value 100 has no
                    						// effect on the output.
                    						photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    						out.flush();
                    						out.close();
                    						
                    					} catch (IOException e) {
                    						e.printStackTrace();
                    					} 
                    				}
                					
            						// Sent after the local save, so the activity finishes only
            						// once the file write has finished or failed.
            						mMessenger.send(message);
            					} else {
            						Message message = new Message();
            						message.what = ADD_PROVIDE_FAILED;
            						mMessenger.send(message);
            					}
            				}catch (RemoteException e) {
            					e.printStackTrace();
            					// Posts to the handler directly instead of through mMessenger; the
            					// result is the same failure path.
            					mHandler.sendEmptyMessage(ADD_PROVIDE_FAILED);
            				}
            			}
            		}.start();
            	}
            }
        });
        
        backBtn = (Button) findViewById(R.id.addprovide_back_btn);
        backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddProvide.this.finish();
			}
		});
    }
    
    // 处理本地按的message
    private Handler mHandler = new Handler() {
        // Runs on the main thread that created the handler, which allows it to dismiss the dialog
        // and finish the activity.
        public void handleMessage(Message message) {
        	switch (message.what) {
            case ADD_PROVIDE_SUCCESSFULLY:
            	addProvidePD.dismiss();
            	
    			// PostProvide.ADD_PROVIDE_COMPLETED tells the calling screen that a provide was
    			// added.
    			setResult(PostProvide.ADD_PROVIDE_COMPLETED);
            	AddProvide.this.finish();
            	break;
            case ADD_PROVIDE_FAILED:
            	addProvidePD.dismiss();
            	
                try {
    				// The error text comes from the service's last failure, not from the message,
    				// which carries only the code.
    				String errMsg = SessionManager.getInstance().getCmdService().getLastError();
    				CustomToast.showMessage(AddProvide.this.getApplication(), errMsg);
    				
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
                break;
            default:
                break;
            }
        }
    };
    /**
     * Declared after mHandler because field initializers run in order; swapping them would pass a
     * null handler to the Messenger.
     */
    private Messenger mMessenger = new Messenger(mHandler);

    @Override
    public void onResume() {
        super.onResume();    
        // The analytics agent expects onResume and onPause in pairs for each activity.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled capture returns a result other than RESULT_OK, so the previous photo stays.
    	if(requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			updatePhoto();
        }
	}
    
	// 增加头像后得重新显示
	private void updatePhoto(){
		// Any failure is only printed; photo and the shown image keep their previous values,
		// although photo_path has already been set.
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image dimensions, without allocating pixels.
			opts.inJustDecodeBounds = true;
			File file = new File(Environment.getExternalStorageDirectory(), tmp_provide_image);
			photo_path = file.getAbsolutePath();
			BitmapFactory.decodeFile(photo_path, opts);
			
			int sourceWidth = opts.outWidth;
			int sourceHeight = opts.outHeight;
			
			// 缩放到PHOTO_WIDTH * PHOTO_HEIGHT 
			int sampleSize;
			// The sample size comes from the longer side, e.g. 2048x1536 gives 2048/150 = 13.
			if(sourceWidth>sourceHeight){
				sampleSize = sourceWidth/PHOTO_WIDTH;
			}
			else {
				sampleSize = sourceHeight/PHOTO_HEIGHT;
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Adding one keeps the value at least 1 for images under 150 pixels, e.g. 100/150 = 0
			// becomes 1, and undoes the rounding down of the integer division.
			options.inSampleSize = sampleSize + 1;
			// 注意这次要把options.inJustDecodeBounds 设为 false,这次图片是要读取出来的。  
			options.inJustDecodeBounds = false;
			
			Bitmap sourcePhoto = BitmapFactory.decodeFile(photo_path, options);
			// Stretches to exactly 150x150 whatever the aspect ratio, so non-square photos are
			// distorted.
			photo = Bitmap.createScaledBitmap(sourcePhoto, PHOTO_WIDTH, PHOTO_HEIGHT, true);
			
			// createScaledBitmap may return the source itself, which must stay alive
			if( sourcePhoto != null && sourcePhoto != photo && !sourcePhoto.isRecycled()) {
				sourcePhoto.recycle();
			}

			// Shows the scaled bitmap; the field photo is what the upload thread checks and saves.
			photoIV.setImageBitmap(photo);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	// Frees the last scaled bitmap when the activity is destroyed, skipping it if there is
    	// none or it is already recycled.
    	if( photo != null && !photo.isRecycled()){
    		photo.recycle();
    	}
    }
}
