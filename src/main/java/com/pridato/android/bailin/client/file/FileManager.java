package com.pridato.android.bailin.client.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载升级包并交给系统安装.
 */
public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName();
	private static final String DOWNLOAD_FOLDER = "/com.pridato.cache/apk/";
	private Activity context;

	public FileManager(Activity context) {
		this.context = context;
	}

	/**
	 * Saves the file behind url under its own name in the cache folder on the SD card and returns
	 * it. Blocks, so it runs on a worker thread.
	 */
	public File downloadFile(String url) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory().toString() + DOWNLOAD_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, url.substring(url.lastIndexOf('/') + 1));
		InputStream in = new URL(url).openStream();
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		Log.e(TAG, "downloaded: " + file.getPath());
		return file;
	}

	/**
	 * 打开安装界面
	 */
	public void openFile(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
