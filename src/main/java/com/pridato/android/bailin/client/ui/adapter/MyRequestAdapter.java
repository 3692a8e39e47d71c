/*
 * Holds a static list of the user's own requests, shared by every instance, and renders each one
 * as a row with title, the user's head image, unread count, description and either the time left
 * or a state label. Static methods add requests at the head, count or clear unread messages by
 * request id, mark a request finished and report whether any request has unread messages, and
 * getView reads the same list. A row's state comes from two fields together: a negative timeleft
 * hides the countdown, and a nonzero finishState replaces it with a label.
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

import java.util.ArrayList;
import java.util.LinkedList;

public class MyRequestAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	
	private static final String TAG = MyRequestAdapter.class.getSimpleName();
	private Context mContext;
	private static LinkedList<Request> myRequests = new LinkedList<Request>();

	/**
	 * Head insertion reverses the batch and places it before existing requests: [a, b] onto [x]
	 * gives [b, a, x].
	 */
	public static void addMyRequestList(ArrayList<Request> requests) {

		if (requests != null && requests.size() > 0) {
			for (int i = 0, size = requests.size(); i < size; i++) {
				myRequests.addFirst(requests.get(i));
			}
		}
	}

	public static void addMyRequest(Request request) {
		if (request != null) {
			// Single requests also go to the head, so the newest shows first.
			myRequests.addFirst(request);
		}
	}

	public static Request getMyRequest(int position) {
		return myRequests.get(position);
	}

	public static boolean addMessageNumHint(int requestid) {
		boolean exist = false;
		for (int i = 0; i < myRequests.size(); i++) {
			if (myRequests.get(i).id == requestid) {
				exist = true;
				// Counts up once per hint, unlike the friend list's on/off marker; returns false
				// if no request has this id.
				myRequests.get(i).unreadmessagenum++;
				break;
			}
		}

		return exist;
	}
	
	public static void setMsgReaded(int requestId) {
		for(int i = 0; i < myRequests.size(); i++) {
			if(myRequests.get(i).id == requestId) {
				// There is no break, so every request with this id is cleared.
				myRequests.get(i).unreadmessagenum = 0;
			}
		}
	}
	
	/**
	 * Marks the request with this id as finished by its owner (finishState -1).
	 */
	public static void setRequestFinished(int requestId) {
		for(int i = 0; i < myRequests.size(); i++) {
			if(myRequests.get(i).id == requestId) {
				// Every request with this id is updated, not only the first.
				myRequests.get(i).finishState = -1;
			}
		}
	}
	
	public static boolean hasUnreadMsg() {
		boolean hasunreadmsg = false;
		for(int i = 0; i < myRequests.size(); i++) {
			if(myRequests.get(i).unreadmessagenum != 0) {
				hasunreadmsg = true;
				break;
			}
		}
		
		return hasunreadmsg;
	}

	public MyRequestAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return myRequests.size();
	}

	@Override
	public Object getItem(int i) {
		return myRequests.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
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
		Log.e(TAG, "isEmpty: " + myRequests.size());
		return myRequests.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_request_row, null);
			RequestListViewItemHolder holder = new RequestListViewItemHolder(convertView);
			convertView.setTag(holder);
		}

		RequestListViewItemHolder holder = (RequestListViewItemHolder) convertView.getTag();

		Request request = myRequests.get(position);
		Resources resource = mContext.getResources();

		TextView reqName = holder.getItem();
		reqName.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		reqName.setPadding(0, 0, 0, 5);
		reqName.setText(request.name);

		ImageView headImgView = holder.getHeadImgView();
		// Each row shows the head image from the session's user profile, not a per-request image.
		String url = SessionManager.userProfile.imgUrl;
		if (url != null && url.length() > 0) {
			SessionManager.imageDownloader.download(url,headImgView);
		}

		TextView unreadmsgnum = holder.getUnreadmsgnum();
		if (myRequests.get(position).unreadmessagenum == 0) {
			unreadmsgnum.setVisibility(View.GONE);
		} else {
			unreadmsgnum.setVisibility(View.VISIBLE);
			unreadmsgnum.setText(myRequests.get(position).unreadmessagenum + "");
		}

		TextView description = holder.getDescription();
		// A description that is only whitespace counts as missing and shows the placeholder text.
		if (request.description != null && request.description.trim().length() != 0) {
			description.setText(request.description);
		} else {
			description.setText(resource.getString(R.string.no_description));
		}

		TextView stateLabel = holder.getStateLabel();
		TextView exptime = holder.getExpTime();

		int timeleft = request.timeleft;

		// A negative timeleft means no countdown. finishState -1 shows the expired label, any
		// positive value shows finished, and 0 or any other negative value shows the due-to-time
		// label.
		if (timeleft < 0) {
			exptime.setVisibility(View.GONE);
			if (request.finishState == -1)
				stateLabel.setText(R.string.expired);
			else if (request.finishState > 0) {
				stateLabel.setText(R.string.finished);
			} else {
				stateLabel.setText(R.string.due_to_time);
			}
			stateLabel.setVisibility(View.VISIBLE);
		} else {
			exptime.setVisibility(View.VISIBLE);
			// With time left, finishState 0 shows the countdown alone. -1 or a positive state
			// shows its label and hides the countdown, though the countdown text below is still
			// computed.
			if (request.finishState == 0) {
				stateLabel.setVisibility(View.GONE);
			} else {
				if (request.finishState == -1)
					stateLabel.setText(R.string.expired);
				else if (request.finishState > 0) {
					stateLabel.setText(R.string.finished);
				}
				stateLabel.setVisibility(View.VISIBLE);
				exptime.setVisibility(View.GONE);
			}

			// timeleft is split by 24 into whole days and a remainder, and only the largest
			// nonzero unit is shown. For example, 50 gives day 2 and hours 2 and shows just 2 with
			// the day text; 5 shows 5 with the hour text; 0 shows the less-than text.
			int day = timeleft / 24;
			String strExpTime = "";
			int hours = timeleft - day * 24;

			if (day != 0) {
				strExpTime += day;
				strExpTime += (String) resource.getText(R.string.day);
				exptime.setText(strExpTime);
			} else if (hours != 0) {
				strExpTime += hours;
				strExpTime += (String) resource.getText(R.string.hour);
				exptime.setText(strExpTime);
			} else {
				exptime.setText(mContext.getString(R.string.lesshours));
			}
		}

		return convertView;
	}

}
