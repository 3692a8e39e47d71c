/*
 * Keeps one reply row and lazily finds its request name, head image, description, date-time and
 * unread message views. Each view is looked up by id the first time its getter runs and is
 * returned from the field after that. A missing id leaves the field null, so that lookup runs
 * again on each call.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class ReplyListViewItemHolder {
	private View mRow;
	private TextView description = null;
	private TextView datetime = null;
	private TextView requestName  = null;
	private ImageView headImg = null;
	private TextView unreadmsg = null;
	
	public ReplyListViewItemHolder(View row) {
		this.mRow = row;
	}
	
	public TextView getRequestName() {
		if (requestName == null) {
			requestName = (TextView) mRow.findViewById(R.id.requestName);
		}
		return requestName;
	}
	
	public ImageView getHeadImage() {
		if (headImg == null) {
			headImg = (ImageView) mRow.findViewById(R.id.r_headImg);
		}
		return headImg;
	}
	
	public TextView getDescription() {
		if (description == null) {
			description = (TextView)mRow.findViewById(R.id.description);
		}
		return description;
	}
	
	public TextView getDateTime() {
		if (datetime == null) {
			datetime = (TextView)mRow.findViewById(R.id.datetime);
		}
		return datetime;
	}
	
	public TextView getUnreadmsg() {
		if (unreadmsg == null) {
			unreadmsg = (TextView)mRow.findViewById(R.id.my_reply_msg_hint);
		}
		return unreadmsg;
	}
}
