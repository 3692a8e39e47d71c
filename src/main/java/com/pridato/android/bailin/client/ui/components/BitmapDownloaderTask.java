/*
 * Background task typed to take string parameters and produce a byte array, whose background step
 * returns an empty array without doing any work.
 */
package com.pridato.android.bailin.client.ui.components;

import android.os.AsyncTask;

public class BitmapDownloaderTask extends AsyncTask<String, Void, byte[]> {
	private String url;
	private String redirectUrl;
	private String filename;
	
	private static final int IO_BUFFER_SIZE = 4 * 1024;
 
	@Override
	protected byte[] doInBackground(String... params) {
		return new byte[0]; 
	}
	
}
