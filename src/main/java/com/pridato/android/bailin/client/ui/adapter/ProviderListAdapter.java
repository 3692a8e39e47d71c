/*
 * Shows a list of Provider objects, each row with a checkbox, name, head image, authorized badge
 * and distance from the user's position. The label strings are read once in the constructor.
 * setProviderList swaps in a new list and marks every entry as chosen. getView reuses rows through
 * a ProviderListViewItemHolder kept as the row's tag, and works out distance from a chain of
 * fallback positions held in SessionManager.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.Provider;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends BaseAdapter {
	private final static String TAG = ProviderListAdapter.class.getSimpleName();
	private List<Provider> providerList;
	private Context mContext;
	private LayoutInflater mInflater;
	private String distanceStr;
	private String withinOneMileStr;
	private String mile;
	
	public ProviderListAdapter(Context context) {
		this.mContext = context;
		providerList = new ArrayList<Provider>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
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
		// Returns the position itself, not the Provider, so getItem gives no access to the object;
		// getProviderList does.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row = convertView;
		ProviderListViewItemHolder holder = null;
		if (row == null) {
			row = mInflater.inflate(R.layout.lisview_provider_row, null);
			holder = new ProviderListViewItemHolder(row);
			row.setTag(holder);
		} else {
			holder = (ProviderListViewItemHolder) row.getTag();
		}
		
		Provider provider = providerList.get(position);
		CheckBox cBox = holder.getCheckBox();
		TextView name = holder.getNameTextView();
		TextView distance = holder.getDistanceTextView();
		ImageView headImg = holder.getHeadImg();
		ImageView authorizedImg = holder.getAuthorizedImg();
		
		SessionManager.imageDownloader.download(provider.headImg, headImg);
		// The authorized image shows only when bit 0x40 of status is set.
		if ((provider.status & 0x00000040)>0) {
			authorizedImg.setVisibility(View.VISIBLE);
		} else {
			authorizedImg.setVisibility(View.GONE);
		}
		
		// if the Provider Object is chosen, then we set the checkBox checked
		if (provider.choosed == 1){
			cBox.setChecked(true);
		} else {
			cBox.setChecked(false);
		}
		
		name.setText(provider.name);
		double myLat = 0.0; double myLng = 0.0;
		// Picks the user's position in this order: the current latitude and longitude when the
		// current latitude is non-zero, else the last known scaled integers divided by 1e6, else
		// the session defaults. Only the latitude is tested for zero.
		if (SessionManager.current_latitude_d != 0) {
			myLat = SessionManager.current_latitude_d;
			myLng = SessionManager.current_longitude_d;
		} else if (SessionManager.last_latitude_i != 0) {
			myLat = SessionManager.last_latitude_i/1e6;
			myLng = SessionManager.last_longitude_i/1e6; 
		} else {
			myLat = SessionManager.DEFAULT_LATITUDE;
			myLng = SessionManager.DEFAULT_LONGITUDE;
		}
		double dist = Util.getDistance(myLat, myLng, provider.latitude, provider.longitude);
		// A distance above 1 is cut to one decimal: 3.47 becomes 34, then 3.4. Anything up to 1
		// shows the within-one-mile text instead.
		if (dist > 1) {
			dist = (int)(dist*10);
			distance.setText(distanceStr + (dist/10.0) + mile);
		} else {
			distance.setText(distanceStr + withinOneMileStr);
		}
		
		return row;
	}

	public List<Provider> getProviderList() {
		return providerList;
	}

	/**
	 * Keeps the caller's list itself and sets choosed to 1 on every entry, so all rows start
	 * checked; a null list throws at size().
	 */
	public void setProviderList(List<Provider> providerList) {
		this.providerList = providerList;
		int size = this.providerList.size();
		for (int i = 0; i < size; i++) {
			this.providerList.get(i).choosed = 1;
		}
	}

}
