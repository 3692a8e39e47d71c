/*
 * Holds one reply row and finds its time, nickname, head image, description and unread hint views
 * by id the first time each getter is called. Later calls return the kept reference, so a recycled
 * row is searched only once per view.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class OtherReplyListViewItemHolder {
	private View mRow;
	
	private TextView timeTV = null;
	private TextView descriptionTV = null;
	private Button pickButton = null;
	private TextView nameTV = null;
	private ImageView headImg = null;
	private TextView unreadmsgnumhint = null;
	
	public OtherReplyListViewItemHolder(View row) {
		this.mRow = row;
	}
	
	public TextView getTimeTV() {
		// If the row has no view with this id, findViewById returns null, the field stays null,
		// and the search runs again on every call.
		if (timeTV == null) {
			timeTV = (TextView)mRow.findViewById(R.id.time);
		}
		return timeTV;
	}
	
	public TextView getNickname() {
		if (nameTV == null) {
			nameTV = (TextView) mRow.findViewById(R.id.nickname);
		}
		return nameTV;
	}
	
	public ImageView getHeadImg() {
		if (headImg == null) {
			headImg = (ImageView)mRow.findViewById(R.id.other_reply_headImg);
		}
		return headImg;
	}
	
	public TextView getDescriptionTV() {
		if (descriptionTV == null) {
			descriptionTV = (TextView) mRow.findViewById(R.id.description);
		}
		return descriptionTV;
	}
	
	public TextView getUnreadmsgnumhint() {
		if (unreadmsgnumhint == null) {
			unreadmsgnumhint = (TextView)mRow.findViewById(R.id.firstlevel_msg_hint);
		}
		return unreadmsgnumhint;
	}
}
