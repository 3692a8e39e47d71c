package com.pridato.android.bailin.client.ui.components;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.pridato.android.bailin.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * 异步下载头像和图片: shows the default head image at once, then the downloaded bitmap. Each view
 * remembers the URL it was last given, so a recycled list row shows only its own image.
 * Downloaded bitmaps are kept in memory by URL.
 */
public class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();

	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageView imageView) {
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			imageView.setImageResource(R.drawable.default_head_image);
			return;
		}
		Bitmap bitmap;
		synchronized (imageCache) {
			bitmap = imageCache.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.default_head_image);
		new Thread() {
			public void run() {
				try {
					final Bitmap downloaded = Util.getBitmapFromUrl(url);
					if (downloaded == null) {
						return;
					}
					synchronized (imageCache) {
						imageCache.put(url, downloaded);
					}
					mHandler.post(new Runnable() {
						public void run() {
							// the row may show another item by now
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(downloaded);
							}
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "download failed: " + url);
				}
			}
		}.start();
	}
}
