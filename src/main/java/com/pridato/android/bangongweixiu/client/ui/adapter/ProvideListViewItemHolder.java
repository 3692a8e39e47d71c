/*
 * Caches the name, description and image views of a row, each looked up once on first request and
 * reused for as long as the holder lives.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class ProvideListViewItemHolder {
	
	private View mRow;
	private TextView nameTV;
	private TextView descriptionTV;
	private ImageView provideIV;

	public ProvideListViewItemHolder(View row) {
		mRow = row;
	}

	public TextView getNameTV() {
		if (nameTV == null) {
			nameTV = (TextView) mRow.findViewById(R.id.provide_name);
		}
		return nameTV;
	}
	
	public TextView getDescriptionTV() {
		if (descriptionTV == null) {
			descriptionTV = (TextView) mRow.findViewById(R.id.provide_description);
		}
		return descriptionTV;
	}
	public ImageView getProvideIV() {
		if (provideIV == null) {
			provideIV = (ImageView) mRow.findViewById(R.id.provide_image);
		}
		return provideIV;
	}
}
