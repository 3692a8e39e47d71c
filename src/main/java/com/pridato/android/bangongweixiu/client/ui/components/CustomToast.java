/*
 * Shows short, centered toasts through one custom layout that is inflated on the first call and
 * reused by every later call. Each call only replaces the text and creates a new Toast around the
 * shared view.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridato.android.bangongweixiu.R;

/**
 * 该类用来统一处理客户端给出的提示信息
 * 
 * 凡是客户端的Toast提示全部统一
 *
 */
public class CustomToast {
	/**
	 * Static and inflated from the first caller's context, so that view and its inflater outlive
	 * the context they came from.
	 */
	private static LinearLayout toastRootView;
	private static TextView messageTV;
	
	public static void showMessage(Context context, String msg){
		if( null == toastRootView ){
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			toastRootView = (LinearLayout)mInflater.inflate(R.layout.toast_bg, null);
			messageTV = (TextView)toastRootView.findViewById(R.id.toast_message);
			// The unit defaults to scaled pixels, so 24 follows the user's font size setting.
			messageTV.setTextSize(24.0f);
		}

		messageTV.setText(msg);
		Toast toast = new Toast(context);
		// Centered, then moved 30 pixels down from the center.
		toast.setGravity(Gravity.CENTER, 0, 30);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastRootView);
		toast.show();                                                     
	}
}
