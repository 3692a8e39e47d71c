/*
 * Keeps one static list of Request objects and draws each one as a list row; every adapter
 * instance and every static helper here shares that list. addNearbyPreviousRequests adds pages of
 * older requests at the tail and advances PAGE_NUM only when a page has items, and
 * addLatestRequests puts newer ones at the head. getView reuses rows through a
 * RequestListViewItemHolder kept as each row's tag, then fills in the name, image, nickname,
 * description, distance and expiry state. The two sort methods reorder the shared list in place
 * with a top-down merge sort.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.LinkedList;
import java.util.List;

public class NearbyRequestsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Static, so this one list is shared by every adapter instance and by the static helpers, and
	 * it outlives any single adapter; all reads and writes in this class go through it.
	 */
	private static LinkedList<Request> mRequestList = new LinkedList<Request>();
	/**
	 * Starts at 1 and grows by one only when addNearbyPreviousRequests gets a non-empty page;
	 * nothing in this class resets it.
	 */
	public static int PAGE_NUM = 1;
	
	private final static String TAG = NearbyRequestsAdapter.class.getSimpleName();
	
	public static Request getRequest(int position) {
		return mRequestList.get(position);
	}
	
	/**
	 * Walks the list from the head and returns the first request whose id matches, or null when
	 * none matches or the list is empty.
	 */
	public static Request getRequestById(int reqId) {
		int size = mRequestList.size();
		Request req = null;
		for (int i = 0; i < size; i++) {
			req = mRequestList.get(i);
			if (req.id == reqId) {
				return req;
			}
		}
		return null;
	}
	
	/**
	 * Appends the page at the tail in its given order, so older pages load below the rows already
	 * shown; a null or empty page leaves both the list and PAGE_NUM unchanged.
	 */
	public static void addNearbyPreviousRequests(List<Request> requests) {
		Log.e(TAG, "PAGE_NUM: " + PAGE_NUM);
		if (requests != null && requests.size() > 0) {
			int size = requests.size();
			for (int i = 0; i < size; i++) {
				mRequestList.addLast(requests.get(i));
			}
			PAGE_NUM++;
			
		}
	}
	
	/**
	 * Each request is pushed to the head in turn, so the batch ends up reversed in front of the
	 * existing rows: adding [a, b] to [c] gives b, a, c. Null or empty input does nothing.
	 */
	public static void addLatestRequests(List<Request> requests) {
		if (requests != null && requests.size() > 0) {
			int size = requests.size();
			for (int i = 0; i < size; i++) {
				mRequestList.addFirst(requests.get(i));
			}
		}
	}
	
	public NearbyRequestsAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public int getCount() {
		return mRequestList.size();
	}

	@Override
	public Object getItem(int i) {
		return mRequestList.get(i);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so a row's id changes when addLatestRequests puts rows at
		// the head.
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		Log.e(TAG, "isEmpty: " + mRequestList.size());
		return mRequestList.isEmpty();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row = convertView;
		RequestListViewItemHolder holder = null;
		// A fresh row gets a new holder stored as its tag, and a recycled row gets its holder back
		// through getTag, so each view is looked up only once per row.
		if (row == null) {
			row = mInflater.inflate(R.layout.listview_custom_row, null);
			holder = new RequestListViewItemHolder(row);
			row.setTag(holder);
		} else {
			holder = (RequestListViewItemHolder) row.getTag();
		}
		
		Request request = mRequestList.get(position);
		Resources resource = mContext.getResources();
		
		// get the itemTextView and set its content
		TextView itemTextView = holder.getItem();
		itemTextView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		itemTextView.setPadding(0, 0, 0, 5);
		itemTextView.setText(request.name);
		
		// get the headImage and set its content
		ImageView headImgView = holder.getHeadImgView();
		String imgUrl = request.imgurl;
		if (imgUrl != null && imgUrl.length() > 0) {
			SessionManager.imageDownloader.download(imgUrl, headImgView);
		}
		
		// get the display name of the creator and set its content
		TextView displayNameView = holder.getDisplayNameView();
		if (request.nickname != null && request.nickname.length() != 0) {
			displayNameView.setText(request.nickname);
		} else {
			displayNameView.setText(resource.getString(R.string.default_name));
		}
		
		// get the description custom view
		TextView descriptionTextView = holder.getDescription();
		if (request.description != null && request.description.trim().length() != 0) {
			descriptionTextView.setText(request.description);
		} else {
			descriptionTextView.setText(resource.getString(R.string.no_description));
		}
		
		// get the distance
		TextView distanceTextView = holder.getDistanceTextView();
		double distance = request.distance;
		// Below 1000 the raw value is shown with the meter text.
		if (distance < 1000) {
			distanceTextView.setText((distance + resource.getString(R.string.meter)));
		} else {
			// From 1000 up, the value is divided by 1000 and cut, not rounded, to two decimals:
			// 2345.6 becomes 2.3456, then 234.56, then 234, then 2.34.
			distance = distance/1000;
			Double d = distance * 100;
			int moreI = d.intValue();
			distance =  moreI/100.0;
			distanceTextView.setText((distance + resource.getString(R.string.mile)));
		}
		
		// show the finishing state of the request
		TextView stateLabel = holder.getStateLabel();
		TextView exptime = holder.getExpTime();
		int timeleft = request.timeleft;
		// A negative timeleft hides the expiry text and always shows the state label: finishState
		// -1 gives expired, any positive value gives finished, and 0 or other negatives give
		// due_to_time.
		if (timeleft < 0) {
			exptime.setVisibility(View.GONE);
			stateLabel.setVisibility(View.VISIBLE);
			if (request.finishState == -1) {
				stateLabel.setText(R.string.expired);
			} else if (request.finishState > 0) {
				stateLabel.setText(R.string.finished);
			} else {
				stateLabel.setText(R.string.due_to_time);
			}			
		} else {
			exptime.setVisibility(View.VISIBLE);
			// With time still left, an open request (finishState 0) shows only the expiry text. A
			// closed one swaps to the state label and writes 0 into the shared request's timeleft,
			// so later readers of that request see no time left.
			if (request.finishState == 0) {
				stateLabel.setVisibility(View.GONE);
			} else {
				if (request.finishState == -1) {
					stateLabel.setText(R.string.expired);					
				} else if (request.finishState > 0) {
					stateLabel.setText(R.string.finished);
				} 
				stateLabel.setVisibility(View.VISIBLE);
				exptime.setVisibility(View.GONE);
				request.timeleft = 0;
			}
			
			// timeleft is split into whole days of 24 and the hours left over: 50 gives 2 days,
			// shown as 2 plus the day text; 5 gives 0 days and 5 hours; 0 gives the lesshours
			// text. The text is set even when the view was just hidden.
			int day = timeleft/24;
			int hour = timeleft-day*24;
			String strExpTime = "";
			if (day != 0) {
				strExpTime = strExpTime + day;
				strExpTime = strExpTime + (String) resource.getText(R.string.day);
				exptime.setText(strExpTime);
			} else {
				if (hour != 0) {
					strExpTime = strExpTime + hour;
					strExpTime = strExpTime + (String) resource.getText(R.string.hour);
					exptime.setText(strExpTime);
				} else {
					exptime.setText(mContext.getString(R.string.lesshours));
				}
			}
		}
		
		return row;
	}
	
	/** Sort the Request list with the distance, from small to large */
	public static void sortWithDistance() {
		// An empty list calls this with (0, -1) and a single item with (0, 0); both return at once
		// because l is not below h.
		mergeSortWithDistance(0, mRequestList.size()-1);
	}
	
	/** Sort the Request list with the leftTime, from large to small */
	public static void sortWithTimeLeft() {
		mergeSortWithTimeLeft(0, mRequestList.size()-1);
	}
	
	/** The mergeSort method based on the distance<br>*/
	private static void mergeSortWithDistance(int l, int h) {
		int m;
		if (l<h) {
			m=(l+h)/2;
			mergeSortWithDistance(l,m);
			mergeSortWithDistance(m+1,h);
			mergeWithDistance(l,m,h);
		}
	}
	
	/** The mergeSort method based on the timeleft */
	private static void mergeSortWithTimeLeft(int l, int h) {
		int m;
		if (l<h) {
			m=(l+h)/2;
			mergeSortWithTimeLeft(l,m);
			mergeSortWithTimeLeft(m+1,h);
			mergeWithTimeLeft(l,m,h);
		}
	}
	
	/** The merge method based on the distance */
	private static void mergeWithDistance(int l, int m, int h) {
		// Both halves are copied into arrays first because the merge writes back over the same
		// positions it reads. On equal distances the left item goes first, so equal items keep
		// their order.
		Request[] lm = new Request[m-l+1];
		Request[] mh = new Request[h-m];
		int lmi,mhi,i;
		i=l;
		for(lmi=l;lmi<=m;lmi++) {
			lm[lmi-l] = mRequestList.get(lmi);
		}
		for(mhi=m+1;mhi<=h;mhi++) {
			mh[mhi-m-1] = mRequestList.get(mhi);
		}
		lmi=mhi=0;
		while((lmi<=m-l) && (mhi<=h-m-1)){
			if (lm[lmi].distance<=mh[mhi].distance) {
				mRequestList.set(i++,lm[lmi++]);
			}else	{
				mRequestList.set(i++,mh[mhi++]);
			}
		}
		// Only one of these two loops does any work, copying back whichever half still has items.
		while(lmi<=m-l) {
			mRequestList.set(i++,lm[lmi++]);
		}
		while(mhi<=h-m-1) {
			mRequestList.set(i++,mh[mhi++]);
		}
	}
	
	/** The merge method based on the timeleft */
	private static void mergeWithTimeLeft(int l, int m, int h) {
		// Same merge as mergeWithDistance but with >= on timeleft, so more time left comes first
		// and ties keep their order.
		Request[] lm = new Request[m-l+1];
		Request[] mh = new Request[h-m];
		int lmi,mhi,i;
		i=l;
		for(lmi=l;lmi<=m;lmi++) {
			lm[lmi-l] = mRequestList.get(lmi);
		}
		for(mhi=m+1;mhi<=h;mhi++) {
			mh[mhi-m-1] = mRequestList.get(mhi);
		}
		lmi=mhi=0;
		while((lmi<=m-l) && (mhi<=h-m-1)){
			if (lm[lmi].timeleft>=mh[mhi].timeleft) {
				mRequestList.set(i++,lm[lmi++]);
			}else	{
				mRequestList.set(i++,mh[mhi++]);
			}
		}
		while(lmi<=m-l) {
			mRequestList.set(i++,lm[lmi++]);
		}
		while(mhi<=h-m-1) {
			mRequestList.set(i++,mh[mhi++]);
		}
	}
}
