package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

/**
 * Caches the views of a request row, each found in the row on its first getter call and stored for
 * reuse. NearbyRequestsAdapter keeps one holder per row as the row's tag and fills these views
 * each time the row is bound.
 */
public class RequestListViewItemHolder {
	private View mRow;
	private TextView item;
	private TextView displayNameView;// 显示昵称
	private ImageView headImgView;// 显示头像
	private TextView description = null;
	private TextView exptime = null;
	private TextView stateLabel = null;
	private TextView money = null;
	private TextView distanceTextView = null;
	private TextView unreadmsgnum = null;

	public ImageView getHeadImgView() {
		if (headImgView == null) {
			headImgView = (ImageView) mRow.findViewById(R.id.listRowHeadImg);
		}
		return headImgView;
	}

	public TextView getDisplayNameView() {
		if (displayNameView == null) {
			displayNameView = (TextView) mRow.findViewById(R.id.name);
		}
		return displayNameView;
	}

	/**
	 * Only stores the row; views are looked up later by the getters.
	 */
	public RequestListViewItemHolder(View row) {
		mRow = row;
	}

	public TextView getItem() {
		if (item == null) {
			item = (TextView) mRow.findViewById(R.id.item);
		}
		return item;
	}

	public TextView getUnreadmsgnum() {
		if (unreadmsgnum == null) {
			unreadmsgnum = (TextView) mRow.findViewById(R.id.my_request_msg_hint);
		}
		return unreadmsgnum;
	}

	/**
	 * The color is set again on every call, not just the first, so each bind resets the
	 * description to dark gray.
	 */
	public TextView getDescription() {
		if (description == null) {
			description = (TextView) mRow.findViewById(R.id.description);
		}
		description.setTextColor(Color.DKGRAY);
		return description;
	}

	public TextView getDistanceTextView() {
		if (distanceTextView == null) {
			distanceTextView = (TextView) mRow.findViewById(R.id.distance_textview);
		}
		return distanceTextView;
	}

	public TextView getExpTime() {
		if (exptime == null) {
			exptime = (TextView) mRow.findViewById(R.id.exptime);
		}
		return exptime;
	}

	public TextView getStateLabel() {
		if (stateLabel == null) {
			stateLabel = (TextView) mRow.findViewById(R.id.state);
		}
		return stateLabel;
	}
}
