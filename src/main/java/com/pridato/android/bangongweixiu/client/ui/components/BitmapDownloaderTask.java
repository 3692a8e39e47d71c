/*
 * AsyncTask typed to take String parameters and produce a byte array; its background step returns
 * an empty array and does not read its parameters or fields.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import android.os.AsyncTask;

public class BitmapDownloaderTask extends AsyncTask<String, Void, byte[]> {
    private String url;
    private String filename;
    private String redirectUrl;
    private static final int IO_BUFFER_SIZE = 4 * 1024;

    @Override
    protected byte[] doInBackground(String... params) {
    	return new byte[0];
    }
}
