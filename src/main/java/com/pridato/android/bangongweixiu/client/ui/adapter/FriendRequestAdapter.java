/*
 * Keeps requests in one LinkedList: newer ones are pushed onto the front, and older pages are
 * appended to the back. pagenum starts at 1 and goes up with each addPreviousFriendRequest call.
 * getView fills each my_request_row with the name, the description or a fallback, one shared
 * avatar URL, and either a remaining-time label or a state label. The state label is worked out
 * from timeleft and finishState.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FriendRequestAdapter extends BaseAdapter {
	private static final String TAG = FriendRequestAdapter.class
			.getSimpleName();
	
	//User's all friendrequest
	private LinkedList<Request> FriendRequests = new LinkedList<Request>();

	private Context mContext;

	private LayoutInflater mInflater;

	private String imgUrl;

	public int pagenum = 1;

	public FriendRequestAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Front insertion reverses the batch: [a, b, c] ends up as c, b, a before the existing items.
	 * Null or empty input is skipped.
	 */
	public void addFriendRequestList(ArrayList<Request> friendRequests){
		if(friendRequests!=null&&friendRequests.size()>0){
			int size=friendRequests.size();
			for (int i=0;i<size;i++){
				FriendRequests.addFirst(friendRequests.get(i));
			}
		}
	}
	
	/**
	 * Same reversing front insertion, but for any List. Null input changes nothing.
	 */
	public void addLatestFriendRequest(List<Request> request){
		if(request!=null){
			for(int i=0;i<request.size();i++){
				FriendRequests.addFirst(request.get(i));
			}
		}
	}
	
	/**
	 * Older items keep their given order at the back. pagenum goes up even when request is null.
	 */
	public void addPreviousFriendRequest(List<Request> request){
		if(request!=null){
			for(int i=0;i<request.size();i++){
				FriendRequests.addLast(request.get(i));
			}
		}
		pagenum++;
	}
	
	public Request getFriendRequest(int position){
		return FriendRequests.get(position);
	}

	public void setImgUrl(String s) {
		imgUrl = s;
	}

	@Override
	public int getCount() {
		return FriendRequests.size();
	}

	@Override
	public Object getItem(int i) {
		return FriendRequests.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Returning false makes ListView ask isEnabled for each row, and isEnabled always answers
	 * true.
	 */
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
		Log.e(TAG, "isEmpty: " + FriendRequests.size());
		return FriendRequests.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row;
		RequestListViewItemHolder holder = null;
		if (convertView == null) {
			row = mInflater.inflate(R.layout.my_request_row, null);
			holder = new RequestListViewItemHolder(row);
			row.setTag(holder);
		} else {
			row = convertView;
		}

		holder = (RequestListViewItemHolder) row.getTag();

		Request request = FriendRequests.get(position);
		Resources resource = mContext.getResources();
		TextView reqName = holder.getItem();
		reqName.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		reqName.setPadding(0, 0, 0, 5);
		reqName.setText(request.name);
		ImageView headImgView = holder.getHeadImgView();
		// The single URL from setImgUrl is used for every row. Without it, rows keep the layout's
		// image.
		if (imgUrl != null && imgUrl.length() > 0) {
			SessionManager.imageDownloader
					.download(imgUrl, headImgView);
		}
		TextView description = holder.getDescription();
		if (request.description != null
				&& request.description.trim().length() != 0) {
			description.setText(request.description);
		} else {
			description.setText(resource.getString(R.string.no_description));
		}
		TextView stateLabel = holder.getStateLabel();
		TextView exptime = holder.getExpTime();
		int timeleft = request.timeleft;
		// When timeleft is below zero, the countdown is hidden and finishState picks the label: -1
		// shows expired, a positive value shows finished, and 0 shows due_to_time.
		if (timeleft < 0) {
			exptime.setVisibility(View.GONE);
			if (request.finishState == -1) {
				stateLabel.setText(R.string.expired);
			} else if (request.finishState > 0) {
				stateLabel.setText(R.string.finished);
			} else {
				stateLabel.setText(R.string.due_to_time);
			}
			stateLabel.setVisibility(View.VISIBLE);
		} else {
			exptime.setVisibility(View.VISIBLE);
			// With time left, state 0 shows only the countdown. A nonzero state hides the
			// countdown and shows the label instead.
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
			}

			String strExpTime = "";
			// timeleft is split by 24. For example, 50 gives day 2 and hours 2 and shows "2" with
			// the day string; 5 gives day 0 and shows "5" with the hour string; 0 falls through to
			// lesshours. Only the larger unit is shown.
			int day = timeleft / 24;
			int hours = (timeleft - day * 24);

			if (day != 0) {
				strExpTime += day;
				strExpTime += resource.getText(R.string.day);
				exptime.setText(strExpTime);
			} else if (hours != 0) {
				strExpTime += hours;
				strExpTime += resource.getText(R.string.hour);
				exptime.setText(strExpTime);
			} else {
				exptime.setText(mContext
						.getString(R.string.lesshours));
			}
		}
		return row;
	}
}
