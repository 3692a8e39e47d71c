/*
 * Caches the child views of a reply row, looking each one up in the row only on the first call to
 * its getter and returning the stored view after that.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class OtherReplyListViewItemHolder {
	private View mRow;
	private TextView timeTV = null;// 发表时间
	private TextView descriptionTV = null;// 描述
	private Button pickButton = null;// 选择维修这按钮
	private TextView nameTV = null;// 名字
	private ImageView headImg = null;// 头像
	private TextView unreadmsgnumhint = null;// 二级消息的未读消息数量

	/**
	 * The row is kept so the getters can search it lazily; no lookup happens here.
	 */
	public OtherReplyListViewItemHolder(View row) {
		mRow = row;
	}

	public TextView getTimeTV() {
		if (timeTV == null) {
			// Later calls skip findViewById because the found view is stored; a null result is
			// searched again next time.
			timeTV = (TextView) mRow.findViewById(R.id.time);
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
			headImg = (ImageView) mRow.findViewById(R.id.other_reply_headImg);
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
			unreadmsgnumhint = (TextView) mRow.findViewById(R.id.firstlevel_msg_hint);
		}
		return unreadmsgnumhint;
	}
}
