/*
 * Applies the caller's theme and sets the weibo_dialog layout at construction, so callers can show
 * it at once.
 */
package com.pridato.android.bailin.client.ui.view;

import android.app.Dialog;
import android.content.Context;

import com.pridato.android.bailin.R;

/**
 * 发布成功后询问是否分享到微博的对话框, with share_btn and not_share_btn.
 */
public class WeiboDialog extends Dialog {

	public WeiboDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.weibo_dialog);
	}
}
