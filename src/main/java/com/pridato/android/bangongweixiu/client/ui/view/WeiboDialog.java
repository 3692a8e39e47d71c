/*
 * A themed Dialog whose content is the weibo_dialog layout, set in onCreate, so its buttons exist
 * only once the dialog has been created or shown.
 */
package com.pridato.android.bangongweixiu.client.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.pridato.android.bangongweixiu.R;

/**
 * 发布成功后询问是否分享到新浪微博，按钮share_btn和not_share_btn由调用者设置
 */
public class WeiboDialog extends Dialog {

	public WeiboDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_dialog);
	}
}
