/*
 * Holds the user's own requests in a static, process-wide list, newest at the front. Each row
 * shows the user's own avatar, an unread message count, the description, and either a time-left
 * text or a state label. addMessageNumHint increments a request's unread count, setMsgReaded
 * clears it, and setRequestFinished marks the request with finishState -1. hasUnreadMsg reports
 * whether any request has unread messages. getView reads timeleft and finishState together to
 * choose between the countdown and the expired, finished or overdue label.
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

public class MyRequestAdapter extends BaseAdapter {

    private static final String TAG = MyRequestAdapter.class.getSimpleName();

    private static LinkedList<Request> myRequests = new LinkedList<Request>(); // shared data

    /**
     * 在list最前面加多个对象
     * 
     * @param myRequest
     */
    public static void addMyRequestList(ArrayList<Request> myRequest) {
        if (myRequest == null || myRequest.size() <= 0)
            return;

        int len = myRequest.size();
        for (int i = 0; i < len; i++) {
            // Each element goes to the front in turn, so [a, b, c] ends up as c, b, a ahead of the
            // existing requests.
            MyRequestAdapter.myRequests.addFirst(myRequest.get(i));
        }
    }

    /**
     * 在list最前面加一个对象
     * 
     * @param myRequest
     */
    public static void addMyRequest(Request myRequest) {
        if (myRequest == null) {
            return;
        }
        MyRequestAdapter.myRequests.addFirst(myRequest);
    }

    /**
     * 获取指定位置的对象
     * 
     * @param pos
     */
    public static Request getMyRequest(int pos) {
        // Plain LinkedList access: a pos outside 0..size-1 throws IndexOutOfBoundsException.
        return MyRequestAdapter.myRequests.get(pos);
    }

    /**
     * 求助提示有新消息
     * 
     * @param requestid
     * @return 是否存在此求助
     */
    public static boolean addMessageNumHint(int requestid) {
        // Increments unreadmessagenum on the first request with that id, so repeated messages add
        // up, unlike the friend list's 0/1 flag. Returns false when no request matches.
        boolean ifhas = false;
        for (int i = 0; i < MyRequestAdapter.myRequests.size(); i++) {
            if (MyRequestAdapter.myRequests.get(i).id != requestid) { // 遍历找到相应的request
                continue;
            }
            ifhas = true;
            MyRequestAdapter.myRequests.get(i).unreadmessagenum++; // 未读消息加1
            break;
        }
        return ifhas;
    }

    public static void setMsgReaded(int requestId) {
        // This loop has no break, so every request that shares the id is cleared.
        for (int i = 0; i < MyRequestAdapter.myRequests.size(); i++) {
            if (MyRequestAdapter.myRequests.get(i).id == requestId) {
                MyRequestAdapter.myRequests.get(i).unreadmessagenum = 0;
            }
        }
    }

    /**
     * 求助已结束(finishState -1)
     * 
     * @param requestId
     */
    public static void setRequestFinished(int requestId) {
        // Also has no break, so every request with this id gets finishState -1, which getView
        // shows as expired.
        for (int i = 0; i < MyRequestAdapter.myRequests.size(); i++) {
            if (MyRequestAdapter.myRequests.get(i).id == requestId) {
                MyRequestAdapter.myRequests.get(i).finishState = -1;
            }
        }
    }

    public static boolean hasUnreadMsg() {
        boolean retValue = false;
        for (int i = 0; i < MyRequestAdapter.myRequests.size(); i++) {
            if (MyRequestAdapter.myRequests.get(i).unreadmessagenum != 0) {
                retValue = true;
                break;
            }
        }

        return retValue;
    }

    private LayoutInflater mInflater;

    private Context mContext;

    public MyRequestAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return MyRequestAdapter.myRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return MyRequestAdapter.myRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row. isEnabled always returns
        // true, so every row can be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        Log.e(TAG, "isEmpty: " + MyRequestAdapter.myRequests.size());
        return MyRequestAdapter.myRequests.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RequestListViewItemHolder holder = null;
        if (convertView == null) {
            /* 从my_request_row.xml中实例化一个View */
            convertView = mInflater.inflate(R.layout.my_request_row, null);
            holder = new RequestListViewItemHolder(convertView);
            convertView.setTag(holder);
        }
        holder = (RequestListViewItemHolder)convertView.getTag();
        Request request = MyRequestAdapter.myRequests.get(position);
        Resources resource = mContext.getResources();

        TextView reqName = holder.getItem();
        // Bold and padding are set on every bind rather than once at inflation, so new and
        // recycled rows look the same.
        reqName.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        reqName.setPadding(0, 0, 0, 5);
        reqName.setText(request.name);

        ImageView headImgView = holder.getHeadImgView();
        // Every row uses the signed-in user's avatar from SessionManager.userProfile, not an image
        // from the request. A missing URL skips the download.
        String url = SessionManager.userProfile.imgUrl;
        if (url != null && url.length() > 0) {
            SessionManager.imageDownloader.download(url, headImgView);
        }

        TextView unreadmsgnum = holder.getUnreadmsgnum();
        if (MyRequestAdapter.myRequests.get(position).unreadmessagenum == 0) {
            unreadmsgnum.setVisibility(View.GONE);
        } else {
            unreadmsgnum.setVisibility(View.VISIBLE);
            unreadmsgnum.setText(MyRequestAdapter.myRequests.get(position).unreadmessagenum + "");
        }

        TextView description = holder.getDescription();
        // A description that is only whitespace counts as empty and shows no_description.
        if (request.description != null && request.description.trim().length() != 0) {
            description.setText(request.description);
        } else {
            description.setText(resource.getString(R.string.no_description));
        }

        TextView stateLabel = holder.getStateLabel();
        TextView exptime = holder.getExpTime();

        int timeleft = request.timeleft;
        // A negative timeleft means time is up. The countdown is hidden and finishState picks the
        // label: -1 is expired, above 0 is finished, and 0 is overdue (due_to_time).
        if (timeleft < 0) {
            exptime.setVisibility(View.GONE);
            // 区分过期和完成 和 超时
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
            // Time remains: an open request (finishState 0) shows only the countdown. An expired
            // or finished request shows its label and hides the countdown.
            if (request.finishState == 0) {
                stateLabel.setVisibility(View.GONE);
            } else {// 已过期或已完成
                if (request.finishState == -1) {
                    stateLabel.setText(R.string.expired);
                } else if (request.finishState > 0) {
                    stateLabel.setText(R.string.finished);
                }
                stateLabel.setVisibility(View.VISIBLE);
                exptime.setVisibility(View.GONE);
            }

            // The countdown text is set even when it is hidden. timeleft is split as hours into
            // days: 50 gives dayleft 2 and shows "2" + day, 5 gives "5" + hour, and 0 shows
            // lesshours.
            StringBuilder ret = new StringBuilder();
            int dayleft = timeleft / 24;
            int hourleft = timeleft - dayleft * 24;
            if (dayleft != 0) {
                ret.append(dayleft);
                ret.append(resource.getText(R.string.day));
                exptime.setText(ret.toString());
            } else {
                if (hourleft != 0) {
                    ret.append(hourleft);
                    ret.append(resource.getText(R.string.hour));
                    exptime.setText(ret.toString());
                } else {
                    exptime.setText(mContext.getString(R.string.lesshours));
                }
            }
        }
        return convertView;
    }
}
