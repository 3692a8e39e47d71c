/*
 * Holds one shared, static list of nearby help requests and renders each as a list row. Static
 * methods let callers look up requests, append older pages at the tail, put newer ones at the
 * head, and reorder the list in place by distance or by time left. Every adapter instance reads
 * the same list. getView binds each row through a cached RequestListViewItemHolder.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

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

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.util.LinkedList;
import java.util.List;

public class NearbyRequestsAdapter extends BaseAdapter {
	private static final String TAG = NearbyRequestsAdapter.class.getSimpleName();
	/**
	 * Static, so every instance and every static method share this one list; a change made through
	 * any of them shows in all adapters.
	 */
	private static LinkedList<Request> mRequestList = new LinkedList<Request>();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts at 1 and is raised only by addNearbyPreviousRequests; nothing in this class ever
	 * resets it.
	 */
	public static int PAGE_NUM = 1;

	/**
	 * LinkedList.get throws IndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public static Request getRequest(int index) {
		return mRequestList.get(index);
	}

	/**
	 * Scans from the head and returns the first request whose id matches, or null when none does;
	 * each get(i) on a LinkedList walks the list again.
	 */
	public static Request getRequestById(int id) {
		Request req = null;
		int size = mRequestList.size();
		for (int i = 0; i < size; i++) {
			req = mRequestList.get(i);
			if (req.id == id) {
				return req;
			}
		}
		return null;
	}

	/**
	 * Appends the page at the tail in its given order.
	 */
	public static void addNearbyPreviousRequests(List<Request> requestList) {
		Log.e(TAG, "PAGE_NUM: " + PAGE_NUM);

		if (requestList != null && requestList.size() > 0) {
			int size = requestList.size();
			for (int i = 0; i < size; i++) {
				mRequestList.addLast(requestList.get(i));
			}
			// Advances only when the page had at least one request, so an empty or null page
			// leaves the page number unchanged.
			PAGE_NUM = PAGE_NUM + 1;
		}
	}

	/**
	 * Each addFirst pushes in front of the one before, so the batch ends up reversed at the head:
	 * input [A, B, C] gives a list starting C, B, A.
	 */
	public static void addLatestRequests(List<Request> requestList) {
		if (requestList != null && requestList.size() > 0) {
			int size = requestList.size();
			for (int i = 0; i < size; i++) {
				mRequestList.addFirst(requestList.get(i));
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
		// The id is the position, so it changes whenever requests are prepended or the list is
		// sorted.
		return position;
	}

	@Override
	/** Indicates whether all the items in this adapter are enabled. */
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	/** Returns true if the item at the specified position is not 
	 * a separator. (A separator is a non-selectable, non-clickable 
	 * item). 
	 * Returns: True if the item is not a separator. **/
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
		RequestListViewItemHolder holder = null;
		// Inflates and attaches a holder only for a new row; a recycled row reuses its tagged
		// holder, so the view lookups are not repeated.
		if (convertView == null) {
			// creating new row
			convertView = mInflater.inflate(R.layout.listview_custom_row, null);
			holder = new RequestListViewItemHolder(convertView);
			// place holder in row (which has a tag)
			convertView.setTag(holder);
		} else {
			// get holder back..much faster than inflate
			holder = (RequestListViewItemHolder) convertView.getTag();
		}

		/**
		 * Now bind the data to the TextViews
		 */
		Request req = mRequestList.get(position);

		Resources resource = mContext.getResources();

		// requests name
		TextView reqName = holder.getItem();
		reqName.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		reqName.setPadding(0, 0, 0, 5);
		reqName.setText(req.name);

		// head image
		ImageView headImgView = holder.getHeadImgView();
		String headImg = req.imgurl;
		if (headImg != null && headImg.length() > 0) {
			SessionManager.imageDownloader.download(headImg, headImgView);
		}

		// requester's name who wants some help
		TextView displayNameView = holder.getDisplayNameView();
		if (req.nickname == null || req.nickname.length() == 0)
			displayNameView.setText(resource.getString(R.string.default_name));
		else
			displayNameView.setText(req.nickname);

		// description
		TextView description = holder.getDescription();
		// trim() makes a description of only spaces show the placeholder text too.
		if (req.description == null || req.description.trim().length() == 0)
			description.setText(resource.getString(R.string.no_description));
		else
			description.setText(req.description);

		// distance
		TextView distanceTextView = holder.getDistanceTextView();
		double distance = req.distance;
		// Below 1000 the raw value is shown with the meter string, e.g. 350.0 becomes "350.0" plus
		// that string.
		if (distance < 1000.00) {
			distanceTextView.setText(distance + resource.getString(R.string.meter));
		} else {
			distance = distance / 1000.00;
			// Truncates to two decimals, not rounding: 2345.6 / 1000 = 2.3456, times 100 gives
			// 234, and 234 / 100.0 shows 2.34.
			int dint = (int) (distance * 100);
			distance = dint / 100.0;
			distanceTextView.setText(distance + resource.getString(R.string.mile));
		}

		// expire time or state left
		TextView stateLabel = holder.getStateLabel();
		TextView exptime = holder.getExpTime();
		int timeleft = req.timeleft;
		// A negative time left hides the countdown and always shows a state: finishState -1 is
		// expired, above 0 is finished, and 0 is due to time.
		if (timeleft < 0) {
			exptime.setVisibility(View.GONE);
			stateLabel.setVisibility(View.VISIBLE);
			if (req.finishState == -1) {
				stateLabel.setText(R.string.expired);
			} else if (req.finishState > 0) {
				stateLabel.setText(R.string.finished);
			} else {
				stateLabel.setText(R.string.due_to_time);
			}
		} else {
			exptime.setVisibility(View.VISIBLE);
			// With time left and finishState 0 only the countdown shows; any other finishState
			// hides the countdown behind the state label.
			if (req.finishState == 0) {
				stateLabel.setVisibility(View.GONE);
			} else {
				if (req.finishState == -1) {
					stateLabel.setText(R.string.expired);
				} else if (req.finishState > 0) {
					stateLabel.setText(R.string.finished);
				}
				stateLabel.setVisibility(View.VISIBLE);
				exptime.setVisibility(View.GONE);
				// Zeroes the stored request's time left, so a later sortWithTimeLeft ranks it by
				// 0; the local timeleft below still holds the old value.
				req.timeleft = 0;
			}

			// Time left is split into whole days and remaining hours: 50 gives 2 days, 5 gives 5
			// hours, and 0 gives the "less than hours" text.
			int days = timeleft / 24;
			String strExpTime = "";
			timeleft -= days * 24;
			if (days != 0) {
				strExpTime += days;
				strExpTime += resource.getText(R.string.day);
				exptime.setText(strExpTime);
			} else {
				if (timeleft != 0) {
					strExpTime += timeleft;
					strExpTime += resource.getText(R.string.hour);
					exptime.setText(strExpTime);
				} else {
					exptime.setText(mContext.getString(R.string.lesshours));
				}
			}
		}

		// done
		return convertView;
	}

	// 排序，按照距离
	public static void sortWithDistance() {
		// On an empty list the upper index is -1, so the sort does nothing.
		mergeSortWithDistance(0, mRequestList.size() - 1);
	}

	// 排序，按照剩余时间
	public static void sortWithTimeLeft() {
		mergeSortWithTimeLeft(0, mRequestList.size() - 1);
	}

	/**
	 * Top-down merge sort over the inclusive index range l..h; ranges of one element are already
	 * sorted.
	 */
	private static void mergeSortWithDistance(int l, int h) {
		if (l < h) {
			int m = (l + h) / 2;
			mergeSortWithDistance(l, m);
			mergeSortWithDistance(m + 1, h);
			mergeWithDistance(l, m, h);
		}
	}

	private static void mergeSortWithTimeLeft(int l, int h) {
		if (l < h) {
			int m = (l + h) / 2;
			mergeSortWithTimeLeft(l, m);
			mergeSortWithTimeLeft(m + 1, h);
			mergeWithTimeLeft(l, m, h);
		}
	}

	/**
	 * Copies both sorted halves out, then writes the smaller head back each step; ties take the
	 * left side, so equal distances keep their order and the result is ascending.
	 */
	private static void mergeWithDistance(int l, int m, int h) {
		Request[] lm = new Request[m - l + 1];
		Request[] mh = new Request[h - m];
		for (int i = l; i <= m; i++) {
			lm[i - l] = mRequestList.get(i);
		}
		for (int i = m + 1; i <= h; i++) {
			mh[i - m - 1] = mRequestList.get(i);
		}
		int ii = 0;
		int jj = 0;
		int k = l;
		while (ii <= m - l && jj <= h - m - 1) {
			if (lm[ii].distance <= mh[jj].distance) {
				mRequestList.set(k++, lm[ii++]);
			} else {
				mRequestList.set(k++, mh[jj++]);
			}
		}
		while (ii <= m - l) {
			mRequestList.set(k++, lm[ii++]);
		}

		while (jj <= h - m - 1) {
			mRequestList.set(k++, mh[jj++]);
		}
	}

	private static void mergeWithTimeLeft(int l, int m, int h) {
		Request[] lm = new Request[m - l + 1];
		Request[] mh = new Request[h - m];
		for (int i = l; i <= m; i++) {
			lm[i - l] = mRequestList.get(i);
		}
		for (int i = m + 1; i <= h; i++) {
			mh[i - m - 1] = mRequestList.get(i);
		}
		int ii = 0;
		int jj = 0;
		int k = l;
		while (ii <= m - l && jj <= h - m - 1) {
			// Uses >= so the result runs from most time left to least, and ties keep their earlier
			// order.
			if (lm[ii].timeleft >= mh[jj].timeleft) {
				mRequestList.set(k++, lm[ii++]);
			} else {
				mRequestList.set(k++, mh[jj++]);
			}
		}
		while (ii <= m - l) {
			mRequestList.set(k++, lm[ii++]);
		}

		while (jj <= h - m - 1) {
			mRequestList.set(k++, mh[jj++]);
		}

	}
}
