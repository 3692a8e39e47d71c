/*
 * Caches the views of one request row for NearbyRequestsAdapter, which keeps the holder in the
 * row's tag so recycled rows skip repeated lookups. Each getter finds its view by id on the first
 * call and returns the stored view after that.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class RequestListViewItemHolder {
	private View mRow;
	private ImageView headImgView;
	private TextView displayNameView;
	private TextView description = null;
	private TextView item = null;
	private TextView exptime  = null;
	private TextView stateLabel = null;
	private TextView money  = null;
	private TextView distanceTextView = null;
	private TextView unreadmsgnum = null;
	
	public ImageView getHeadImgView() {
		if (headImgView == null) {
			headImgView = (ImageView)mRow.findViewById(R.id.listRowHeadImg);
		}
		return headImgView;
	}
	
	public TextView getDisplayNameView() {
		if (displayNameView == null) {
			displayNameView = (TextView)mRow.findViewById(R.id.name);
		}
		return displayNameView;
	}
	
	public RequestListViewItemHolder(View row) {
		this.mRow = row;
	}
	
	public TextView getItem() {
		if (item == null) {
			item = (TextView)mRow.findViewById(R.id.item);
		}
		return item;
	}
	
	public TextView getUnreadmsgnum() {
		if (unreadmsgnum == null) {
			unreadmsgnum = (TextView) mRow.findViewById(R.id.my_request_msg_hint);
		}
		return unreadmsgnum;
	}
	
	public TextView getDescription() {
		if (description == null) {
			description = (TextView)mRow.findViewById(R.id.description);
		}
		// The dark gray color is set on every call, not only on the first lookup, so it replaces
		// any color set on this view between calls.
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
	
	public TextView getStateLabel(){
		if (stateLabel == null) {
			stateLabel = (TextView) mRow.findViewById(R.id.state);
		}
		return stateLabel;
	}
}
