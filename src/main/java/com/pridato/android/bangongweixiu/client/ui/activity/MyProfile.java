/*
 * Lets the user view and change the head image, name and email held in SessionManager.userProfile.
 * onCreate shows the head image from a file cache on external storage, keyed by the last path
 * segment of the image URL, or downloads it when no cached file exists. The photo button has two
 * states. In CHANGE it offers camera or gallery, and the result is scaled to 128x128 by
 * showNewHeadImage before the button switches to SAVE. In SAVE it uploads the picked file on a
 * worker thread. Both uploads and name/email updates report back through mMessenger to mHandler on
 * the UI thread, which dismisses the matching dialog and updates state.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用户信息Activity
 */
public class MyProfile extends Activity {
    
    private static final String TAG = MyProfile.class.getSimpleName();
    
    private EditText nameET;
    private EditText emailET;
    
    private ImageView headIV;
    private Button changePhotoBtn;
    private Button submitBtn;
    
    private ProgressDialog updateNameAndEmailPD;
    private ProgressDialog uploadPhotoPD;
    
    private Button backBtn;
    
    /**
     * Current head bitmap, decoded from the cache or produced by showNewHeadImage; after a
     * successful upload it is written to the cache as PNG.
     */
    private Bitmap headBitmap;
    
    /**
     * Values read from the edit fields on submit; they are kept as fields so mHandler can copy
     * them into userProfile once the server accepts them.
     */
    private String name;
    private String email;
    
    /**
     * Target head size in pixels; showNewHeadImage scales every pick to exactly these dimensions
     * and also derives its sampling divisor from them.
     */
    private int headImgWidth = 128;
    private int headImgHeight = 128;
    /**
     * Absolute path of the newly captured or picked image; set in onActivityResult and read by
     * showNewHeadImage and by the upload thread.
     */
    private String headImagPath = null;
    
    private String SD_CACHE_HEAD_FOLDER;
    /**
     * Appended to the external storage root; it starts and ends with a slash so a file name can be
     * concatenated directly.
     */
    private String CACHE_HEAD_FILE = "/com.pridato.cache/image/headimg/";
    
    /**
     * 按钮显示为更换
     */
    private final int CHANGE = 0;
    
    /**
     * 在选完头像之后
     */
    private final int SAVE = 1;
    
    /**
     * 初始内容为改变
     */
    private int change_photo_state = CHANGE;
    
    /**
     * 拍照临时保存的文件名
     */
    private String tmpPhotoName = "iwant_head_img.png";
    
    /**
     * Request codes for startActivityForResult; onActivityResult tells camera and gallery results
     * apart by them.
     */
    private final int TAKE_PHOTO = 0;
    private final int CHOOSE_PHOTO = 1;
    
    private String imgsStr = "image/*";
    
    /**
     * Message codes for mHandler; the four values 0 to 3 must stay distinct because a single
     * switch handles both upload and update results.
     */
    private final int UPLOAD_PHOTO_SUCCESSFULLY = 0;
    private final int UPLOAD_PHOTO_FAILED = 1;
    
    /**
     * 更新名字和email结果常量 
     */
    private final int UPDATE_NAME_EMAIL_SUCCESSFULLY = 2;
    private final int UPDATE_NAME_EMAIL_FAILED = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile);
        
        // 为文件缓存的处理相关
        // 获取SD卡根目录
        SD_CACHE_HEAD_FOLDER = Environment.getExternalStorageDirectory().toString() + CACHE_HEAD_FILE;
        // mkdirs also creates missing parent folders, so the whole cache path exists before any
        // cache read or write.
        File headImgCacheFolder = new File(SD_CACHE_HEAD_FOLDER);
        if (!headImgCacheFolder.exists()) {
            headImgCacheFolder.mkdirs();
        }
        
        // 初始化内容
        headIV = (ImageView) findViewById(R.id.my_profile_head_img);
        changePhotoBtn = (Button) findViewById(R.id.change_photo);
        
        nameET = (EditText) findViewById(R.id.my_profile_name);
        emailET = (EditText) findViewById(R.id.my_profile_email);
        submitBtn = (Button) findViewById(R.id.submit_my_profile);
                
        // userProfile is dereferenced without a check here, so it must be set before this activity
        // starts.
        String headImgUrl = SessionManager.userProfile.imgUrl;
        // These locals shadow the fields of the same names; the name and email fields stay null
        // until a submit.
        String name = SessionManager.userProfile.name;
        if (name == null || name.length() == 0) {
            name = getString(R.string.default_name);
        }
        String email = SessionManager.userProfile.email;
        
        // With no stored URL, the default_url string is used, so the cache lookup and the download
        // below still get a value.
        if (headImgUrl == null) {
            headImgUrl = getString(R.string.default_url);
        }
        
        // 先到fileCache目录查看是否有缓存的图片
        int filenameIndex = headImgUrl.lastIndexOf("/");
        String filename = SD_CACHE_HEAD_FOLDER + headImgUrl.substring(filenameIndex + 1);
        File f = new File(filename);
        
        if (f.exists()) {
            // 如果fileCache目录里有，直接显示
            headBitmap = BitmapFactory.decodeFile(filename);
            headIV.setImageBitmap(headBitmap);
        } else {
            // 如果fileCache没有，通过URL拉取
            SessionManager.imageDownloader.download(headImgUrl, headIV);
        }
        nameET.setText(name);
        emailET.setText(email);
         
        changePhotoBtn.setOnClickListener(new ChangePhotoListener());
        submitBtn.setOnClickListener(new UpdateNameAndEmail());        
                
        backBtn = (Button) findViewById(R.id.myprofile_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode: " + requestCode + "---->resultCode: " + resultCode);
        // -1 the request has been executed successfully
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                change_photo_state = SAVE;
                changePhotoBtn.setText(R.string.save);
                File tempHead = new File(Environment.getExternalStorageDirectory(), tmpPhotoName);
                if (tempHead.exists()) {
                    headImagPath = tempHead.getAbsolutePath();
                    showNewHeadImage();
                }                
            }
        } else if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // A gallery pick returns a content URI; its DATA column is queried to get the file
                // path to decode.
                Uri mImageCaptureUri = data.getData();
                if (mImageCaptureUri != null) {
                    change_photo_state = SAVE;
                    changePhotoBtn.setText(R.string.save);
                    
                    Cursor cursor = null;
                    try {
                        String[] proj = { MediaStore.Images.Media.DATA }; 
                        cursor = getContentResolver().query(mImageCaptureUri, proj, null, null, null);  
                        // A null cursor or a missing column throws here, and the catch below
                        // resets the button to CHANGE and shows a toast.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();  
                        // 最后根据索引值获取图片路径
                        String thePath = cursor.getString(columnIndex);  
                        File temp = new File(thePath);
                        if (temp.exists()) {
                            headImagPath = temp.getAbsolutePath();        
                            showNewHeadImage();
                            Log.e(TAG, headImagPath);
                        } else {
                            Log.e(TAG, "file not existed!");
                        }
                    } catch (Exception e) {
                        // Undoes the SAVE state set above, so a failed pick does not leave the
                        // button offering an upload.
                        change_photo_state = CHANGE;
                        changePhotoBtn.setText(R.string.change);
                        CustomToast.showMessage(getApplication(), getString(R.string.cannot_get_pic));
                    } finally {
                        // Runs on success and on every exception, so the cursor is always
                        // released; any error from close is ignored.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    CustomToast.showMessage(getApplication(), getString(R.string.cannot_get_pic));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        if (headBitmap != null && headBitmap.isRecycled()) {
            headBitmap.recycle();
        }
        
    }
    
    /**
     * 显示新的头像
     */
    private void showNewHeadImage() {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();  
            // A bounds-only decode fills outWidth and outHeight without allocating pixels;
            // decodeFile returns null in this mode.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(headImagPath, opt);
            
            // 获取到这个图片的原始宽度和高度
            int picWidth = opt.outWidth;
            int picHeight = opt.outHeight;
            Log.e(TAG, "SRC_WIDTH: " + picWidth + "; SRC_HEIGHT: " + picHeight);
            
            // 计算相对头像尺寸的缩放比例
            int widthBase = picWidth / headImgWidth;
            int heightBase = picHeight / headImgHeight;
            
            int base = 0;
            if (picWidth > picHeight) {
                base = widthBase;
            } else {
                base = heightBase;
            }
            
            // 生成合适的缩放
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // The +1 keeps the sample size at least 1 when the picture is smaller than 128 px
            // (ratio 0). For the 3264-wide example it gives 26.
            newOpts.inSampleSize = base + 1;
            newOpts.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(headImagPath, newOpts);  
            // The sampled bitmap is then stretched to exactly 128x128, so the original aspect
            // ratio is not kept.
            headBitmap = Bitmap.createScaledBitmap(bm, headImgWidth, headImgHeight, true); 
           
            headIV.setImageBitmap(headBitmap);
            
            if (bm != null && bm.isRecycled()) {
                bm.recycle();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * 监听头像上的按钮
     */
    private class ChangePhotoListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (change_photo_state == CHANGE) {
                Dialog mDialog = new AlertDialog.Builder(MyProfile.this)
                    .setTitle(getString(R.string.change_photo))
                    .setItems(R.array.photo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 of R.array.photo starts the camera; any other index opens the
                            // gallery picker.
                            if (which == 0) {
                                // The camera output goes to external storage, so the camera is
                                // offered only while that storage is mounted.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tmpPhotoName)));
                                    startActivityForResult(mIntent, TAKE_PHOTO);
                                } else {
                                    CustomToast.showMessage(MyProfile.this, getString(R.string.not_support_sd));
                                }
                            } else {
                                Intent i = new Intent(Intent.ACTION_PICK, null);
                                i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgsStr);
                                startActivityForResult(i, CHOOSE_PHOTO);
                            }
                        }
                        
                    })
                    .create();
                mDialog.show();
            } else {
                // 当前是save
                uploadPhotoPD = CustomProgressDialog.showForSubmitSetting(MyProfile.this);
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // Uploads the file at headImagPath. A reason of 0 is success, and msg
                            // is then used as the new image URL.
                            CommitResult cr = SessionManager.getInstance().getCmdService()
                                    .uploadHeadImg(headImagPath);
                            if (cr.reason == 0) {
                                Log.e(TAG, "headImgUrl: " + SessionManager.userProfile.imgUrl);
                                // The new URL replaces the profile's, and headBitmap is saved
                                // under the URL's last path segment, so the next onCreate finds it
                                // in the cache instead of downloading.
                                SessionManager.userProfile.imgUrl = cr.msg;      
                                // 将图片保存缓存起来
                                String imgUrl = cr.msg;
                                int filenameIndex = imgUrl.lastIndexOf("/");
                                // When the URL has no slash, no cache file is written, but the
                                // upload still counts as success.
                                if (filenameIndex != -1) {
                                    String filename = SD_CACHE_HEAD_FOLDER + imgUrl.substring(filenameIndex + 1);
                                    Log.e(TAG, "filename: " + filename);
                                    try {
                                        FileOutputStream fos = new FileOutputStream(filename);
                                        headBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Message m = new Message();
                                m.what = UPLOAD_PHOTO_SUCCESSFULLY;
                                // Queued to mHandler on the UI thread, which owns uploadPhotoPD
                                // and changePhotoBtn.
                                mMessenger.send(m);
                            } else {
                                Message m = new Message();
                                m.what = UPLOAD_PHOTO_FAILED;
                                mMessenger.send(m);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // A RemoteException is handled like a nonzero reason: the failure
                            // toast is shown and the button stays in SAVE, so pressing it again
                            // retries the upload.
                            mHandler.sendEmptyMessage(UPLOAD_PHOTO_FAILED);
                        }
                    }
                    
                }.start();
            }
        }
        
    }
    
    /**
     * 更新姓名和Email
     */
    private class UpdateNameAndEmail implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Copied into fields before validation so the worker thread and mHandler see the
            // submitted values.
            name = nameET.getText().toString();
            email = emailET.getText().toString();
            // Names that are empty or only whitespace are rejected before the email is checked.
            if (name == null || name.trim().length() == 0) {
                // name不能为空
                CustomToast.showMessage(getApplication(), getString(R.string.name_cannot_empty));
            } else {
                // name不为空
                // 判断email是否为空或合法
                if (email == null || !Util.isEmailAddr(email)) {
                    // email不合法
                    CustomToast.showMessage(getApplication(), getString(R.string.email_invalid));                            
                } else {
                    // 与服务器交互
                    updateNameAndEmailPD = CustomProgressDialog.showForSubmitSetting(MyProfile.this);
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                // Only email and name are sent; the other three arguments are
                                // null. A reason of 0 means the server accepted both.
                                final CommitResult cr = SessionManager.getInstance()
                                        .getCmdService().updateEmailMobile(null, null, email, null, name);
                                if (cr.reason == 0) {
                                    Message m = new Message();
                                    m.what = UPDATE_NAME_EMAIL_SUCCESSFULLY;
                                    mMessenger.send(m);
                                } else {
                                    Message m = new Message();
                                    m.what = UPDATE_NAME_EMAIL_FAILED;
                                    mMessenger.send(m);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(UPDATE_NAME_EMAIL_FAILED);
                            }
                        }
                        
                    }.start();
                }
            }
        }
        
    }
    
    /**
     * Declared above mMessenger because field initializers run in order and the Messenger is built
     * from this handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case UPLOAD_PHOTO_SUCCESSFULLY:
                    uploadPhotoPD.dismiss();
                    // After a successful upload the button returns to CHANGE; after a failed one
                    // it stays in SAVE.
                    change_photo_state = CHANGE;
                    changePhotoBtn.setText(getString(R.string.change));
                    CustomToast.showMessage(getApplication(), getString(R.string.update_successfully));
                    break;
                case UPLOAD_PHOTO_FAILED:
                    uploadPhotoPD.dismiss();
                    CustomToast.showMessage(getApplication(), getString(R.string.update_failed));               
                    break;
                case UPDATE_NAME_EMAIL_SUCCESSFULLY:
                    updateNameAndEmailPD.dismiss();
                    // userProfile changes only after the server accepts the update; the screen
                    // then closes, and More opens MyProfile anew from the updated profile.
                    SessionManager.userProfile.name = name;
                    SessionManager.userProfile.email = email;
                    CustomToast.showMessage(getApplication(), getString(R.string.update_successfully));
                    MyProfile.this.finish();
                    break;
                case UPDATE_NAME_EMAIL_FAILED:
                    updateNameAndEmailPD.dismiss();
                    CustomToast.showMessage(getApplication(), getString(R.string.update_failed));
                    break;
            }
        }
        
    };
    
    /**
     * Worker threads send their results through this Messenger so that all view and dialog changes
     * happen in mHandler.
     */
    private Messenger mMessenger = new Messenger(mHandler);
    
}
