package com.pridato.android.bangongweixiu.client.ui.components;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.pridato.android.bangongweixiu.R;

/**
 * 在后台线程下载图片并显示到ImageView，下载过的图片缓存在内存中。
 * The view keeps the URL it was last asked for in its tag, so a recycled list row only shows the
 * image of its own URL. A null or empty URL, and a download in progress or failed, show the
 * default head image.
 */
public class ImageDownloader {

	private static final String TAG = ImageDownloader.class.getSimpleName();
	private static final int CACHE_SIZE = 40;

	private LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(CACHE_SIZE);
	// Results are handed to the main thread, where the cache and the views are used.
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = (url == null) ? null : imageCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.default_head_image);
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					final Bitmap downloaded = Util.getBitmapFromUrl(url);
					if (downloaded == null) {
						return;
					}
					mHandler.post(new Runnable() {
						public void run() {
							imageCache.put(url, downloaded);
							// 控件已被复用显示别的图片时不再设置
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(downloaded);
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "download failed: " + url);
				}
			}
		}.start();
	}
}
