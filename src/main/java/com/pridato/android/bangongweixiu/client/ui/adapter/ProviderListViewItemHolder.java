/*
 * Caches a provider row's checkbox, name, distance, head image and verified-mark views, finding
 * each in the row on its first getter call and returning the stored view afterwards.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class ProviderListViewItemHolder {
	private View mRow;
	private ImageView headImg;
	private ImageView authorizedImg;
	private CheckBox cBox;
	private TextView distance;
	private TextView name;

	public ProviderListViewItemHolder(View row) {
		mRow = row;
	}

	/**
	 * Each getter searches the row only while its field is still null.
	 */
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
			distance = (TextView) mRow.findViewById(R.id.provider_distance);
		}
		return distance;
	}
}
