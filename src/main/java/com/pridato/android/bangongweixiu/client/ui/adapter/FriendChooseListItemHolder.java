/*
 * Caches the name, avatar and checkbox views of one friend-choice row, looking each up in the row
 * on first request and returning the stored view afterwards.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class FriendChooseListItemHolder {

	private View mRow;

	private TextView name;

	private ImageView headImg;

	/**
	 * Holds the CheckBox view only; the checked state itself is kept in the adapter's choosed
	 * array.
	 */
	private CheckBox choosed;

	public FriendChooseListItemHolder(View row) {
		mRow = row;
	}

	public TextView getName() {
		if (name == null) {
			name = (TextView) mRow.findViewById(R.id.choosefriend_name);
		}
		return name;
	}

	public ImageView getHeadImg() {
		if (headImg == null) {
			headImg = (ImageView) mRow.findViewById(R.id.listChooseFriendRowHeadImg);
		}
		return headImg;
	}

	public CheckBox getCheckBox() {
		if (choosed == null) {
			choosed = (CheckBox) mRow.findViewById(R.id.friends_ckbx);
		}
		return choosed;
	}

}
