/*
 * Lists friend requests with name, one shared avatar, description, a remaining-time label and a
 * state label. All requests live in a single LinkedList: two adders push batches onto the front,
 * and addPreviousFriendRequest appends an older page at the back and advances pagenum. getView
 * derives the labels from each request's finishState and its timeleft, which it splits into
 * 24-unit days.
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
import java.util.List;

/**
 * 好友请求Adapter
 * */
public class FriendRequestAdapter extends BaseAdapter {

  private LayoutInflater mInflater;

  private Context mContext;
  private static final String TAG = FriendRequestAdapter.class.getSimpleName();
  private String imgUrl;
  /**
   * The front holds the newest entries; rows index straight into this list, so insertion order is
   * display order.
   */
  private LinkedList<Request> FriendRequests;
  /**
   * Starts at 1 and grows by one on each addPreviousFriendRequest call, even when the page passed
   * is null.
   */
  public int pagenum;

  public FriendRequestAdapter(Context context){
    FriendRequests=new LinkedList<Request>();
    pagenum=1;
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  public void addFriendRequestList(ArrayList<Request> requests) {
    if (requests != null && requests.size() > 0) {
      int length = requests.size();
      for (int i = 0; i < length; i++) {
        // Front insertion one at a time reverses the batch: [a, b, c] is shown as c, b, a above
        // the existing rows.
        FriendRequests.addFirst(requests.get(i));
      }
    }
  }


  public void addLatestFriendRequest(List<Request> request) {
    if (request != null) {
      for (int i = 0; i < request.size(); i++) {
        FriendRequests.addFirst(request.get(i));
      }
    }
  }


  public void addPreviousFriendRequest(List<Request> request){
    if (request != null) {
      for (int i = 0; i < request.size(); i++) {
        FriendRequests.addLast(request.get(i));
      }
    }
    pagenum+=1;
  }

  public Request getFriendRequest(int position){
    return FriendRequests.get(position);
  }


  public void setImgUrl(String img){
    imgUrl = img;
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

  @Override
  public boolean areAllItemsEnabled() {
    // Reporting false makes ListView ask isEnabled for each row, and that returns true for every
    // position.
    return false;
  }
  @Override
  public boolean isEnabled(int position) {
    return true;
  }
  @Override
  public boolean isEmpty() {
    Log.e(TAG, "isEmpty: "+FriendRequests.size());
    return FriendRequests.isEmpty();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.my_request_row, null);
      RequestListViewItemHolder itemHolder = new RequestListViewItemHolder(convertView);
      convertView.setTag(itemHolder);
    }
    RequestListViewItemHolder itemHolder = (RequestListViewItemHolder) convertView.getTag();
    Request item = FriendRequests.get(position);

    Resources resource = mContext.getResources();

    TextView reqName = itemHolder.getItem();
    reqName.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    reqName.setPadding(0, 0, 0, 5);
    reqName.setText(item.name);

    ImageView headImgView = itemHolder.getHeadImgView();
    // One URL set through setImgUrl serves every row; when it is null or empty no download starts
    // and the view keeps the image it already has.
    if(null != imgUrl && imgUrl.length() > 0){
      SessionManager.imageDownloader.download(imgUrl, headImgView);
    }

    TextView description = itemHolder.getDescription();
    String requestDescription = item.description;
    if (requestDescription == null || requestDescription.trim().length() == 0) {
      description.setText(resource.getString(R.string.no_description));

    } else {
      description.setText(requestDescription);

    }

    TextView stateLabel = itemHolder.getStateLabel();
    TextView exptime = itemHolder.getExpTime();


    int timeleft = item.timeleft;
    // 已过期
    if(timeleft < 0){
      // 因为过期 所以不显示 剩余时间
      exptime.setVisibility(View.GONE);
      // Past expiry the state text is chosen by finishState: -1 gives expired, above 0 gives
      // finished, and 0 or below -1 gives due_to_time.
      if(item.finishState == -1){
        stateLabel.setText(R.string.expired);
      }else if(item.finishState >0){
        stateLabel.setText(R.string.finished);
      }else{
        stateLabel.setText(R.string.due_to_time);
      }
      stateLabel.setVisibility(View.VISIBLE);
    }else{

      exptime.setVisibility(View.VISIBLE);
      // 未完成
      if(item.finishState == 0){
        stateLabel.setVisibility(View.GONE);
      }else{
        if(item.finishState == -1){
          stateLabel.setText(R.string.expired);
        }else if(item.finishState >0){
          stateLabel.setText(R.string.finished);
        }
        // 显示状态标签  隐藏剩余时间
        stateLabel.setVisibility(View.VISIBLE);
        exptime.setVisibility(View.GONE);
      }

      // timeleft is split into 24-unit days. For example, 50 gives day 2 and hours 2, shown as 2
      // plus the day string with the hours dropped; 5 gives 5 plus the hour string; 0 falls
      // through to lesshours.
      int day = timeleft / 24;
      int hours = timeleft - 24 * day;
      String strExpTime = "";
      if (day != 0) {
        strExpTime += day;
        strExpTime += (String) resource.getText(R.string.day);
        exptime.setText(strExpTime);
      } else if (hours != 0) {
        strExpTime += hours;
        strExpTime += (String) resource.getText(R.string.hour);
        exptime.setText(strExpTime);
      }else{
        exptime.setText(mContext.getString(R.string.lesshours));
      }
    }

    return convertView;
  }
}
