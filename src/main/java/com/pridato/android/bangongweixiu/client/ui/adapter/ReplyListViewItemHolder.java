/*
 * Caches a reply row's request name, head image, description, date and unread-message hint,
 * looking each view up in the row on first use only and returning the stored reference afterwards.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class ReplyListViewItemHolder {
	private View mRow;
	private TextView description = null;
	private TextView datetime = null;
	private TextView requestName = null;
	private ImageView headImg = null;
	private TextView unreadmsg = null;// 未读消息提示

	public ReplyListViewItemHolder(View row) {
		mRow = row;
	}

	public TextView getRequestName() {
		if (requestName == null) {
			requestName = (TextView) mRow.findViewById(R.id.requestName);
		}
		return requestName;
	}

	/**
	 * The head image is found under r_headImg, not a shared id.
	 */
	public ImageView getHeadImage() {
		if (headImg == null) {
			headImg = (ImageView) mRow.findViewById(R.id.r_headImg);
		}
		return headImg;
	}

	public TextView getDescription() {
		if (description == null) {
			description = (TextView) mRow.findViewById(R.id.description);
		}
		return description;
	}

	public TextView getDateTime() {
		if (datetime == null) {
			datetime = (TextView) mRow.findViewById(R.id.datetime);
		}
		return datetime;
	}

	public TextView getUnreadmsg() {
		if (unreadmsg == null) {
			unreadmsg = (TextView) mRow.findViewById(R.id.my_reply_msg_hint);
		}
		return unreadmsg;
	}
}
