/*
 * Wraps one provider row and hands out its checkbox, name, head image, authorized badge and
 * distance views. Each view is found by id on first use and kept in a field for later calls.
 * ProviderListAdapter stores one of these as each row's tag, so a recycled row reuses the views it
 * already found instead of searching the layout again.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class ProviderListViewItemHolder {
	private View mRow;
	private CheckBox cBox;
	private TextView name;
	private ImageView headImg;
	private ImageView authorizedImg;
	private TextView distance;
	
	public ProviderListViewItemHolder(View row) {
		this.mRow = row;
	}
	
	public CheckBox getCheckBox() {
		if (cBox == null) {
			cBox = (CheckBox) mRow.findViewById(R.id.provider_ckbx);
		}
		return cBox;
	}
	
	public TextView getNameTextView() {
		if (name == null) {
			name = (TextView) mRow.findViewById(R.id.provider_name);
		}
		return name;
	}
	
	public ImageView getHeadImg() {
		if (headImg == null) {
			headImg = (ImageView) mRow.findViewById(R.id.provider_head);
		}
		return headImg;
	}
	
	public ImageView getAuthorizedImg() {
		if (authorizedImg == null) {
			authorizedImg = (ImageView) mRow.findViewById(R.id.authorized_img);
		}
		return authorizedImg;
	}
	
	public TextView getDistanceTextView() {
		if (distance == null) {
			distance =(TextView) mRow.findViewById(R.id.provider_distance);
		}
		return distance;
	}
}
