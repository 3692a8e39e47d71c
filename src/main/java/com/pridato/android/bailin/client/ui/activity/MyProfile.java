/*
 * Shows and edits the logged-in user's head image, name and email, all read from
 * SessionManager.userProfile, which must already be set when this screen opens. The head image is
 * loaded from a PNG cached on external storage under the last path part of its URL, or downloaded
 * when no such file exists. The photo button has two states: in CHANGE it offers the camera or
 * gallery, onActivityResult scales the chosen picture to 128 by 128 and switches to SAVE, and in
 * SAVE it uploads the picture on a worker thread. Both the upload and the name and email update
 * report back through mMessenger to mHandler, which updates the profile, the button and the
 * dialogs on the main thread.
 */
package com.pridato.android.bailin.client.ui.activity;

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
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.CustomProgressDialog;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.CommitResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyProfile extends Activity{
	private final static String TAG = MyProfile.class.getSimpleName();

	private ImageView headIV;
	private Button changePhotoBtn;
	private EditText nameET;
	private EditText emailET;
	private Button submitBtn;
	private Button backBtn;
	private Bitmap headBitmap;
	/**
	 * Target size of the shown and saved head image; showNewHeadImage scales every new picture to
	 * exactly these dimensions.
	 */
	private int headImgWidth = 128;
	private int headImgHeight = 128;
	/**
	 * Absolute path of the captured or picked picture, set in onActivityResult and read by the
	 * upload thread in SAVE state.
	 */
	private String headImagPath = null;
	private String SD_CACHE_HEAD_FOLDER;
	/**
	 * Appended to the external storage root to form SD_CACHE_HEAD_FOLDER, so it starts and ends
	 * with a slash and file names can be appended directly.
	 */
	private String CACHE_HEAD_FILE = "/com.pridato.cache/image/headimg/";
	private final int CHANGE = 0;
	private final int SAVE = 1;
	/**
	 * Becomes SAVE once a new picture is chosen and returns to CHANGE after a successful upload or
	 * a failed gallery read; the button label follows it.
	 */
	private int change_photo_state = CHANGE;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);
		
		// The folder is created up front so both the cache lookup below and the PNG written after
		// an upload can use it.
		SD_CACHE_HEAD_FOLDER = Environment.getExternalStorageDirectory().toString() + CACHE_HEAD_FILE;
		File cachePath = new File(SD_CACHE_HEAD_FOLDER);
		if(!cachePath.exists()) {
			cachePath.mkdirs();
		}
		
		headIV = (ImageView) findViewById(R.id.my_profile_head_img);
		changePhotoBtn = (Button) findViewById(R.id.change_photo);
		nameET = (EditText) findViewById(R.id.my_profile_name);
		emailET = (EditText) findViewById(R.id.my_profile_email);
		submitBtn = (Button) findViewById(R.id.submit_my_profile);
		
		String imgUrl = SessionManager.userProfile.imgUrl;
		String name = SessionManager.userProfile.name;
		if(name == null || name.length() == 0) {
			name = getString(R.string.default_name);
		}
		String email = SessionManager.userProfile.email;
		imgUrl = SessionManager.userProfile.imgUrl;
		if(imgUrl == null) {
			imgUrl = getString(R.string.default_url);
		}
		// The cache file name is everything after the last slash; for a URL ending in /img/x.png
		// the file is SD_CACHE_HEAD_FOLDER plus x.png. With no slash lastIndexOf gives -1 and the
		// whole URL becomes the name.
		int slashIndex = imgUrl.lastIndexOf("/");
		String filename = SD_CACHE_HEAD_FOLDER + imgUrl.substring(slashIndex + 1);
		File headImgFile = new File(filename);
		if(headImgFile.exists()) {
			headBitmap = BitmapFactory.decodeFile(filename);
			headIV.setImageBitmap(headBitmap);
		}
		else {
			SessionManager.imageDownloader.download(imgUrl, headIV);
		}
		
		nameET.setText(name);
		emailET.setText(email);
		
		changePhotoBtn.setOnClickListener(new ChangePhotoListener());
		submitBtn.setOnClickListener(new UpdateNameAndEmail());
		
		backBtn = (Button) findViewById(R.id.myprofile_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	// 修改、保存按钮事件
	private class ChangePhotoListener implements View.OnClickListener {
		public void onClick(View v) {
			// In CHANGE state a list dialog is shown: item 0 of R.array.photo starts the camera,
			// any other item opens the gallery.
			if(change_photo_state == CHANGE) {
				Dialog dialog = new AlertDialog.Builder(MyProfile.this).setTitle(
						getString(R.string.change_photo)).setItems(R.array.photo,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											if (Environment.getExternalStorageState().equals(
												    Environment.MEDIA_MOUNTED)) {
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												// The camera writes to a fixed file in the external
												// storage root, which the TAKE_PHOTO branch of
												// onActivityResult reads back by the same name.
												intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tmpPhotoName)));
												startActivityForResult(intent, TAKE_PHOTO);												
											}
											else {
												CustomToast.showMessage(MyProfile.this, getString(R.string.not_support_sd));
											}
										}
										else {
											Intent intent = new Intent(Intent.ACTION_PICK, null);
											intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgsStr);
											startActivityForResult(intent, CHOOSE_PHOTO);
										}
									}
								}).create();
				dialog.show();
			}
			else {
				// SAVE state: the upload is a remote call, so it runs off the main thread while
				// the progress dialog is shown.
				uploadPhotoPD = CustomProgressDialog.showForSubmitSetting(MyProfile.this);
				new Thread() {
					public void run() {
						try {
							CommitResult cr = SessionManager.getInstance().getCmdService().uploadHeadImg(headImagPath);
							// A reason of 0 means success, and msg then carries the new image URL,
							// which replaces the profile's imgUrl.
							if(cr.reason == 0) {
								Log.e(TAG, "headImgUrl: " + SessionManager.userProfile.imgUrl);
								SessionManager.userProfile.imgUrl = cr.msg;
								String imgUrl = cr.msg;
								int slashIndex = imgUrl.lastIndexOf("/");
								// The scaled bitmap is written under the new URL's file name so
								// the next onCreate finds it in the cache instead of downloading
								// it.
								if(slashIndex != -1) {
									String filename = SD_CACHE_HEAD_FOLDER + imgUrl.substring(slashIndex + 1);
									Log.e(TAG, "filename: " + filename);
									try {
										FileOutputStream fos = new FileOutputStream(filename);
										headBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								Message msg = new Message();
								msg.what = UPLOAD_PHOTO_SUCCESSFULLY;
								mMessenger.send(msg);
							}
							else {
								Message msg = new Message();
								msg.what = UPLOAD_PHOTO_FAILED;
								mMessenger.send(msg);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(UPLOAD_PHOTO_FAILED);
						}
					}
				}.start();
			}
		}
	}
	/**
	 * File name shared by the camera intent and the TAKE_PHOTO result branch; both resolve it
	 * against the external storage root.
	 */
	private String tmpPhotoName = "iwant_head_img.png";
	//调用系统相机拍摄获得图画时使用
	private final int TAKE_PHOTO = 0;
	//调用系统相册获得图画时使用
	private final int CHOOSE_PHOTO = 1;
	private String imgsStr = "image/*";
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "requestCode: " + requestCode + "---->" + "resultCode: " + resultCode);
		//拍摄
		if(requestCode == TAKE_PHOTO) {
			if(resultCode == RESULT_OK) {
				change_photo_state = SAVE;
				changePhotoBtn.setText(R.string.save);
				File photo = new File(Environment.getExternalStorageDirectory(), tmpPhotoName);
				if (photo.exists()) {
					headImagPath = photo.getAbsolutePath();
					showNewHeadImage();
				}
			}
		}
		//选择相册图片
		else if(requestCode == CHOOSE_PHOTO) {
			if(resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// The gallery returns a content URI; its DATA column is queried to get a file path
				// that showNewHeadImage can decode.
				if (uri != null) {
					change_photo_state = SAVE;
					changePhotoBtn.setText(R.string.save);
					Cursor cursor = null;
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						cursor = getContentResolver().query(uri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String imgPath = cursor.getString(column_index);
						File photo = new File(imgPath);
						if (photo.exists()) {
							headImagPath = photo.getAbsolutePath();
							showNewHeadImage();
							Log.e(TAG, headImagPath);
						}
						else {
							Log.e(TAG, "file not existed!");
						}
					} catch (Exception e) {
						change_photo_state = CHANGE;
						changePhotoBtn.setText(R.string.change);
						CustomToast.showMessage(getApplication(), getString(R.string.cannot_get_pic));
					}
					finally {
						// The cursor is closed on every path; errors while closing are ignored.
						if (cursor != null) {
							try {
								cursor.close();
							} catch (Exception e) {
							}
						}
					}
				}
				else {
					CustomToast.showMessage(getApplication(), getString(R.string.cannot_get_pic));
				}
			}
		}
	}
	
	private ProgressDialog uploadPhotoPD;
	private ProgressDialog updateNameAndEmailPD;
	/**
	 * Hold the submitted values so the handler copies them into the profile only after the server
	 * accepts them.
	 */
	private String name;
	private String email;
	private final int UPLOAD_PHOTO_SUCCESSFULLY = 0;
	private final int UPLOAD_PHOTO_FAILED = 1;
	private final int UPDATE_NAME_EMAIL_SUCCESSFULLY = 2;
	private final int UPDATE_NAME_EMAIL_FAILED = 3;
	/**
	 * Initialised as a field during construction on the main thread, so handleMessage runs there
	 * and can update views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_PHOTO_SUCCESSFULLY:
				uploadPhotoPD.dismiss();
				change_photo_state = CHANGE;
				changePhotoBtn.setText(getString(R.string.change));
				CustomToast.showMessage(getApplication(), getString(R.string.update_successfully));
				break;
			case UPLOAD_PHOTO_FAILED:
				uploadPhotoPD.dismiss();
				CustomToast.showMessage(getApplication(), getString(R.string.update_failed));
				break;
			// On success the local profile takes the new name and email and the screen closes.
			case UPDATE_NAME_EMAIL_SUCCESSFULLY:
				updateNameAndEmailPD.dismiss();
				SessionManager.userProfile.name = name;
				SessionManager.userProfile.email = email;
				CustomToast.showMessage(getApplication(), getString(R.string.update_successfully));
				finish();
				break;
			case UPDATE_NAME_EMAIL_FAILED:
				updateNameAndEmailPD.dismiss();
				CustomToast.showMessage(getApplication(), getString(R.string.update_failed));
				break;
			default:
				break;
			}
		}
	};
	private Messenger mMessenger = new Messenger(mHandler);
	
	//提交按钮事件
	private class UpdateNameAndEmail implements View.OnClickListener {
		public void onClick(View v) {
			name = nameET.getText().toString();
			email = emailET.getText().toString();
			// A blank or whitespace-only name, or an address that fails Util.isEmailAddr, is
			// rejected with a toast and nothing is sent.
			if(name == null || name.trim().length() == 0) {
				CustomToast.showMessage(getApplication(), getString(R.string.name_cannot_empty));
			}
			else if(email == null || Util.isEmailAddr(email) == false) {
				CustomToast.showMessage(getApplication(), getString(R.string.email_invalid));
			}
			else {
				updateNameAndEmailPD = CustomProgressDialog.showForSubmitSetting(MyProfile.this);
				new Thread() {
					public void run() {
						try {
							// Sends the name and email captured in this onClick; a reason of 0 in
							// the result means the server accepted them.
							CommitResult cr = SessionManager.getInstance().getCmdService().updateEmailMobile(null, null, email, null, name);
							if(cr.reason == 0) {
								Message msg = new Message();
								msg.what = UPDATE_NAME_EMAIL_SUCCESSFULLY;
								mMessenger.send(msg);
							}
							else {
								Message msg = new Message();
								msg.what = UPDATE_NAME_EMAIL_FAILED;
								mMessenger.send(msg);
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
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
		if(headBitmap != null) {
			if(headBitmap.isRecycled()) {
				headBitmap.recycle();
			}
		}
	}	

	/**
	 * Decodes headImagPath in two passes: the first reads only the size, the second decodes with a
	 * sample size of longer side divided by 128, plus 1, and the result is then scaled to exactly
	 * 128 by 128. Example: 1000 by 600 gives 1000 / 128 = 7, so sample size 8 and a decode of
	 * about 125 by 75 before scaling. The plus 1 keeps the sample size at least 1 for pictures
	 * under 128. Any exception is only printed and the previous image stays.
	 */
	private void showNewHeadImage() {
		try {
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(headImagPath, opts);
		    int srcWidth = opts.outWidth;
		    int srcHeight = opts.outHeight;
		    Log.e(TAG, "SRC_WIDTH: " + srcWidth + "; SRC_HEIGHT: " + srcHeight);
		    int inSampleSize = 0;
		    if (srcWidth > srcHeight) {
		        inSampleSize = srcWidth / headImgWidth;
		    } else {
		        inSampleSize = srcHeight / headImgHeight;
		    }
		    BitmapFactory.Options newOpts = new BitmapFactory.Options();
		    newOpts.inSampleSize = inSampleSize + 1;
		    newOpts.inJustDecodeBounds = false;	
		    Bitmap tmpHeadBitmap = BitmapFactory.decodeFile(headImagPath, newOpts);
		    headBitmap = Bitmap.createScaledBitmap(tmpHeadBitmap, headImgWidth, headImgHeight, true);
		    headIV.setImageBitmap(headBitmap);
		    if(tmpHeadBitmap != null) {
		    	if(tmpHeadBitmap.isRecycled()) {
		    		tmpHeadBitmap.recycle();
		    	}
		    }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resume and pause are forwarded to MobclickAgent in matching pairs, with log lines for each.
	 */
	public void onResume() {
	    Log.e(TAG, "onResume");
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
		Log.e(TAG, "onPause");
	    super.onPause();
	    MobclickAgent.onPause(this);
	}	
}
