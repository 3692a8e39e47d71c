/*
 * Shows a short, centred toast whose layout is inflated once and reused for every later message.
 */
package com.pridato.android.bailin.client.ui.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridato.android.bailin.R;

/**
 * 气泡对话框
 * 
 */
public class CustomToast {

	/**
	 * Both views are static and built on the first call, so later calls reuse the view inflated
	 * from the first caller's context.
	 */
	private static LinearLayout toastRootView = null;
	private static TextView messageTV = null;
	/**
	 * 显示文字
	 */
	public static void showMessage(Context context,String message) {
		// 初始化自定义显示窗口

		if (toastRootView == null) {
			toastRootView = (LinearLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.toast_bg, null);
			messageTV = (TextView) toastRootView
					.findViewById(R.id.toast_message);
			messageTV.setTextSize(24);
		}
		
		messageTV.setText(message);
		// A new Toast is made each call, but all of them share the single cached view.
		Toast toast = new Toast(context);
		// Centred on screen and moved 30 pixels down from the centre.
		toast.setGravity(Gravity.CENTER, 0, 30);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastRootView);
		toast.show();
	}
}
