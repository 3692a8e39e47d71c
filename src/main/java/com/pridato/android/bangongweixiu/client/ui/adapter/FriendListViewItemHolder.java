/*
 * Caches five views of one friend-list row: name, request text, avatar, text container layout and
 * new-message hint. Each getter calls findViewById on the wrapped row only while its field is
 * null, so each lookup happens once per row.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class FriendListViewItemHolder {

	private View mRow;

	private TextView name;

	private TextView request;

	private ImageView headImg;

	private RelativeLayout rl;

	private TextView newmsghint;

	/**
	 * row must come from a layout with these ids. If an id is missing, that getter returns null
	 * and repeats the lookup on every call.
	 */
	public FriendListViewItemHolder(View row) {
		mRow = row;
	}

	public TextView getName() {
		if (name == null) {
			name = (TextView) mRow.findViewById(R.id.friend_name);
		}
		return name;
	}

	public TextView getRequest() {
		if (request == null) {
			request = (TextView) mRow.findViewById(R.id.more_friendinfo_view);
		}
		return request;
	}

	public ImageView getHeadImg() {
		if (headImg == null) {
			headImg = (ImageView) mRow.findViewById(R.id.listFriendRowHeadImg);
		}
		return headImg;
	}

	public RelativeLayout getRelativeLayout() {
		if (rl == null) {
			rl = (RelativeLayout) mRow.findViewById(R.id.friend_text_rl);
		}
		return rl;
	}

	public TextView getNewmsghint() {
		if (newmsghint == null) {
			newmsghint = (TextView) mRow.findViewById(R.id.friend_msg_hint);
		}
		return newmsghint;
	}
}
