package com.pridato.android.bailin.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pridato.android.bailin.R;

/**
 * 悬浮插件: a small window over other apps while the plugin is on; its button brings the app to
 * the front. More starts and stops it, and the start starts it when the plugin was left on.
 */
public class FloatService extends Service {
	private WindowManager wm;
	private View floatView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		floatView = LayoutInflater.from(this).inflate(R.layout.floating, null);
		floatView.findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		wm.addView(floatView, params);
	}

	@Override
	public void onDestroy() {
		wm.removeView(floatView);
		super.onDestroy();
	}
}
