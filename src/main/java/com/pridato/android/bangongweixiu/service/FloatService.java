/*
 * Keeps a one-button window on screen over other apps while the service runs, and tapping the
 * button brings up MainTab. onCreate inflates the layout and adds it to the window manager, and
 * onDestroy removes that same view, so both fields must stay set from creation until destruction.
 * Nothing can bind to the service, so it is only started and stopped.
 */
package com.pridato.android.bangongweixiu.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;

/**
 * 插件：屏幕上的悬浮窗（布局floating），点击按钮打开应用。More里打开和关闭。
 */
public class FloatService extends Service {

	private WindowManager windowManager;
	private View floatView;

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		floatView = LayoutInflater.from(this).inflate(R.layout.floating, null);
		floatView.findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FloatService.this, MainTab.class);
				// A service has no activity task of its own, so an activity started from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		// API 26 and later only accept TYPE_APPLICATION_OVERLAY for a window over other apps, and
		// older levels use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app
		// underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		windowManager.addView(floatView, params);
	}

	@Override
	public void onDestroy() {
		windowManager.removeView(floatView);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
