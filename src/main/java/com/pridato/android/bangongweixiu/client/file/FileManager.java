package com.pridato.android.bangongweixiu.client.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载升级包并交给系统安装程序
 */
public class FileManager {
	private Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	/**
	 * Saves the file at url under the app's external files folder, named as the last part of the
	 * url, and returns it.
	 */
	public File downloadFile(String url) throws IOException {
		File file = new File(context.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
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
