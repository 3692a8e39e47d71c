/*
 * Lazily finds the name, description and image views of one provide row and keeps them. Once a
 * view is found, its id is not looked up in the wrapped row again.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class ProvideListViewItemHolder {
	private View mRow;
	private TextView nameTV;
	private TextView descriptionTV;
	private ImageView provideIV;

	public ProvideListViewItemHolder(View row) {
		this.mRow = row;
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
