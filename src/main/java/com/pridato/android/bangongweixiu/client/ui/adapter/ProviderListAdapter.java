/*
 * Shows a list of providers as rows with a head image, a verified mark, a checkbox and the
 * distance from the user. setProviderList puts in the list and marks each provider chosen. getView
 * then computes the distance from the best known position and formats it. Labels are read from
 * resources once in the constructor.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.Provider;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends BaseAdapter {
	private static final String TAG = ProviderListAdapter.class.getSimpleName();
	private Context mContext;
	private List<Provider> providerList;
	private LayoutInflater mInflater;
	private String distanceStr;
	private String withinOneMileStr;
	private String mile;

	public ProviderListAdapter(Context context) {
		mContext = context;
		providerList = new ArrayList<Provider>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read once here instead of on every getView call.
		distanceStr = mContext.getResources().getString(R.string.distance);
		withinOneMileStr = mContext.getResources().getString(R.string.within_one_mile);
		mile = mContext.getResources().getString(R.string.mile);
	}

	@Override
	public int getCount() {
		return providerList.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ProviderListViewItemHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lisview_provider_row, null);
			holder = new ProviderListViewItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ProviderListViewItemHolder) convertView.getTag();
		}

		Provider provider = providerList.get(position);

		CheckBox cBox = holder.getCheckBox();
		TextView name = holder.getNameTextView();
		TextView distance = holder.getDistanceTextView();
		ImageView headImg = holder.getHeadImg();
		ImageView authorizedImg = holder.getAuthorizedImg();

		SessionManager.imageDownloader.download(provider.headImg, headImg);
		// Bit 0x40 of status decides the verified mark; the other bits are not read.
		if ((provider.status & 0x40) > 0) {
			authorizedImg.setVisibility(View.VISIBLE);
		} else {
			authorizedImg.setVisibility(View.GONE);
		}

		// The checkbox reflects the provider's choosed field only; other nonzero values leave it
		// unchecked.
		if (provider.choosed == 1) {
			cBox.setChecked(true);
		} else {
			cBox.setChecked(false);
		}

		name.setText(provider.name);
		double myLat;
		double myLng;
		// Position fallback: current coordinates if the current latitude is nonzero, else the last
		// saved integer coordinates divided by 1E6, else the session defaults.
		if (SessionManager.current_latitude_d != 0.0) {
			myLat = SessionManager.current_latitude_d;
			myLng = SessionManager.current_longitude_d;
		} else if (SessionManager.last_latitude_i != 0) {
			myLat = SessionManager.last_latitude_i / 1E6;
			myLng = SessionManager.last_longitude_i / 1E6;
		} else {
			myLat = SessionManager.DEFAULT_LATITUDE;
			myLng = SessionManager.DEFAULT_LONGITUDE;
		}
		double dist = Util.getDistance(myLat, myLng, provider.latitude, provider.longitude);
		// Above 1.0 the distance is truncated to one decimal, e.g. 3.47 gives 34 and shows 3.4; at
		// 1.0 or below the within-one text is shown.
		if (dist > 1.0) {
			int tmp = (int) (dist * 10);
			distance.setText(distanceStr + tmp / 10.0 + mile);
		} else {
			distance.setText(distanceStr + withinOneMileStr);
		}
		return convertView;
	}

	public List<Provider> getProviderList() {
		return providerList;
	}

	/**
	 * Keeps the caller's list reference, not a copy, and sets choosed to 1 on every provider, so
	 * all rows start checked.
	 */
	public void setProviderList(List<Provider> providerList) {
		this.providerList = providerList;
		int size = this.providerList.size();
		for (int i = 0; i < size; i++) {
			this.providerList.get(i).choosed = 1;
		}
	}

}
