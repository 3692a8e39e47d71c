/*
 * Keeps two static, process-wide lists: the user's replies, shown in the list, and a cache of
 * requests that can be looked up by id. Each reply row shows the sender's avatar, an unread count,
 * the nickname, the reply text and a relative time such as "5分钟前" built by getDisplayTime.
 * addMessageNumHint moves a reply to the front as a new copied object. As in the other adapters,
 * the static mutators leave refreshing the list view to the caller.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class MyReplyAdapter extends BaseAdapter {
    private static final String TAG = MyReplyAdapter.class.getSimpleName();

    private static LinkedList<Reply> myReplies = new LinkedList<Reply>(); // shared data
    private static HashMap<Integer, TextView> unreadmsgnumLists = new HashMap<Integer, TextView>();
    /**
     * Incremented once for each reply that addMessageNumHint moves to the front.
     */
    static int temp = 0;

    /**
     * Requests cached by addRequestToBuff, newest first, with at most one entry per id.
     */
    private static LinkedList<Request> buff_requests = new LinkedList<Request>(); // 缓存的 求助对象

    /**
     * 从buff中获取到共享的求助消息对象
     * 
     * @param requestId
     * @return 找到的求助对象，不存在则为null
     */
    public static Request getRequestById(int requestId) {
        // Linear scan that returns the first request with a matching id, or null.
        int len = MyReplyAdapter.buff_requests.size();
        Request ret = null;
        for (int i = 0; i < len; i++) {
            Request request = MyReplyAdapter.buff_requests.get(i);
            if (request.id == requestId) {
                ret = request;
                break;
            }
        }
        return ret;
    }

    /**
     * 求助加入buff对象
     * 
     * @param request
     */
    public static void addRequestToBuff(Request request) {
        // Duplicates are detected by id only. When the id is already cached, the existing object
        // is kept and the new one, even with newer fields, is dropped. New ids go to the front.
        int len = MyReplyAdapter.buff_requests.size();
        // 1、如果已经存在,则不加进去
        for (int i = 0; i < len; i++) {
            Request tmprequest = MyReplyAdapter.buff_requests.get(i);
            if (tmprequest.id == request.id) {
                return;
            }
        }
        // 2、不存在，则加进去
        MyReplyAdapter.buff_requests.addFirst(request);
    }

    /**
     * 查找对应求助的回复
     * 
     * @param requestId
     * @return 回复id，不存在则为-1
     */
    public static int isReplyExisted(int requestId) {
        // Returns the id of the first reply whose reqid equals requestId, or -1. If a request has
        // several replies, only the one nearest the front is reported.
        int len = MyReplyAdapter.myReplies.size();
        int ret = -1;
        for (int i = 0; i < len; i++) {
            Reply reply = MyReplyAdapter.myReplies.get(i);
            if (reply.reqid == requestId) {
                ret = reply.id;
                break;
            }
        }
        return ret;
    }

    private LayoutInflater mInflater;

    private Context mContext;

    public MyReplyAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 在list最前面加多个对象
     * 
     * @param myReplies
     */
    public static void addMyReplyList(ArrayList<Reply> myReplies) {
        // The parameter shadows the static field, so the field is reached through the class name.
        // Items are added to the front one by one, which reverses the input order.
        if (myReplies == null || myReplies.size() <= 0)
            return;

        int len = myReplies.size();
        for (int i = 0; i < len; i++) {
            MyReplyAdapter.myReplies.addFirst(myReplies.get(i));
        }
    }

    /**
     * 在list最后面加一个对象
     * 
     * @param myReply
     */
    public static void addMyReply(Reply myReply) {
        if (myReply == null) {
            return;
        }
        MyReplyAdapter.myReplies.add(myReply);
    }

    /**
     * 回复提示有新消息
     * 
     * @param replyid
     * @return 是否存在此reply
     */
    public static boolean addMessageNumHint(int replyid) {
        // Moves the reply with this id to the front by removing it and inserting a copy built with
        // Reply's copy constructor. unreadmessagenum is not touched here. Returns false when no
        // reply has that id.
        boolean ifhas = false;
        for (int i = 0; i < MyReplyAdapter.myReplies.size(); i++) {
            if (MyReplyAdapter.myReplies.get(i).id != replyid) {
                continue;
            }
            ifhas = true;
            Reply tmp = MyReplyAdapter.myReplies.get(i);
            MyReplyAdapter.myReplies.remove(i);
            // The list now holds a new object, so a Reply taken earlier through getReply or
            // getItem is no longer the one in the list.
            MyReplyAdapter.myReplies.addFirst(new Reply(tmp)); // 把这个放在第一个
            MyReplyAdapter.temp++;
            break;
        }
        return ifhas;
    }

    /**
     * 是否有未读消息了
     */
    public static boolean hasUnreadMsg() {
        // Returns true at the first reply with a nonzero unread count, and false for an empty
        // list.
        boolean retValue = false;
        for (int i = 0; i < MyReplyAdapter.myReplies.size(); i++) {
            if (MyReplyAdapter.myReplies.get(i).unreadmessagenum != 0) {
                retValue = true;
                break;
            }
        }
        return retValue;
    }

    /**
     * Plain LinkedList access: a pos outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public static Reply getReply(int pos) {
        return MyReplyAdapter.myReplies.get(pos);
    }

    @Override
    public int getCount() {
        return MyReplyAdapter.myReplies.size();
    }

    @Override
    public Object getItem(int i) {
        return MyReplyAdapter.myReplies.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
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

    /**
     * 为每个item添加布局
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyListViewItemHolder holder = null;

        if (convertView == null) {
            /* 从listview_reply_row.xml中实例化一个View */
            convertView = mInflater.inflate(R.layout.listview_reply_row, null);
            holder = new ReplyListViewItemHolder(convertView);
            convertView.setTag(holder);
        }
        holder = (ReplyListViewItemHolder)convertView.getTag();
        Resources resource = mContext.getResources();
        Reply reply = MyReplyAdapter.myReplies.get(position);

        // set headimg
        ImageView headimg = holder.getHeadImage();
        String url = reply.imgurl;
        // The download is skipped for a null or empty URL.
        if (url != null && url.length() > 0) {
            SessionManager.imageDownloader.download(url, headimg);
        }
        Log.e(TAG, "unreadmsgnum: " + position + "  "
                + MyReplyAdapter.myReplies.get(position).unreadmessagenum);
        TextView unreadmsgnum = holder.getUnreadmsg();
        if (MyReplyAdapter.myReplies.get(position).unreadmessagenum == 0) {
            unreadmsgnum.setVisibility(View.GONE);
        } else {
            unreadmsgnum.setVisibility(View.VISIBLE);
            unreadmsgnum.setText("" + MyReplyAdapter.myReplies.get(position).unreadmessagenum);
        }

        TextView name = holder.getRequestName();
        // A null or empty nickname shows the default_name string.
        if (reply.nickname == null || reply.nickname.length() == 0) {
            name.setText(resource.getString(R.string.default_name));
        } else {
            name.setText(reply.nickname);
        }

        TextView description = holder.getDescription();
        description.setText(resource.getString(R.string.i_say) + reply.description);

        TextView time = holder.getDateTime();

        // reply.time holds a millisecond timestamp as a decimal string, and a non-numeric value
        // throws NumberFormatException. getDisplayTime then cuts the formatted result at fixed
        // character positions.
        long itime = Long.parseLong(reply.time);
        String sReplyTime = Util.parseMillisecond(itime);

        time.setText(MyReplyAdapter.getDisplayTime(sReplyTime));

        return convertView;
    }

    /**
     * 将回复时间转换为显示时间
     * 
     * @param replyTime 回复时间 (yyyy/MM/dd HH:mm)
     * @return 显示时间
     */
    public static String getDisplayTime(String replyTime) {
        // Compares the reply time with the current time field by field, from year down to minute,
        // and reports the gap in the first unit that differs, so only one unit is ever shown.
        // Fields are cut at fixed offsets, so replyTime must be exactly in the yyyy/MM/dd HH:mm
        // form.
        String retTime = null;

        // 取出当前时间
        SimpleDateFormat temp = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String curtime = temp.format(new Date()); // (yyyy/MM/dd HH:mm)

        // Offsets 0-4, 5-7, 8-10, 11-13 and 14-16 pick year, month, day, hour and minute from the
        // fixed-width pattern.
        int replyyear = Integer.parseInt(replyTime.substring(0, 4));
        int replymonth = Integer.parseInt(replyTime.substring(5, 7));
        int replyday = Integer.parseInt(replyTime.substring(8, 10));
        int replyhour = Integer.parseInt(replyTime.substring(11, 13));
        int replyminute = Integer.parseInt(replyTime.substring(14, 16));

        int curyear = Integer.parseInt(curtime.substring(0, 4));
        int curmonth = Integer.parseInt(curtime.substring(5, 7));
        int curday = Integer.parseInt(curtime.substring(8, 10));
        int curhour = Integer.parseInt(curtime.substring(11, 13));
        int curminute = Integer.parseInt(curtime.substring(14, 16));

        // Same hour: the minute gap is shown. A gap of zero or less reads "刚刚". For example, a
        // reply at 14:07 seen at 14:32 gives "25分钟前".
        if (replyyear == curyear && replymonth == curmonth && replyday == curday
                && replyhour == curhour) {
            int dis = curminute - replyminute;
            if (dis <= 0) {
                retTime = "刚刚";
            } else {
                retTime = dis + "分钟前";
            }

        } else if (replyyear == curyear && replymonth == curmonth && replyday == curday) {
            // Same day, different hour: the hour gap is shown, with 12 added when it is negative.
            // For example, a reply at 09:50 seen at 10:05 gives "1小时前".
            int dis = curhour - replyhour;
            if (dis < 0) {
                dis = 12 + dis;
            }
            retTime = dis + "小时前";

        } else if (replyyear == curyear && replymonth == curmonth) {
            // Same month: a day gap of 1 reads "昨天" and 2 reads "前天". Any other gap is a count, so
            // day 3 seen on day 10 gives "7天前".
            int dis = curday - replyday;
            if (dis == 1) {
                retTime = "昨天";
            } else if (dis == 2) {
                retTime = "前天";
            } else {
                retTime = dis + "天前";
            }

        } else if (replyyear == curyear) {
            // Same year: a month gap of 1 reads "上个月", otherwise the month count is shown. A gap
            // that crosses a year boundary falls through to the year branch, so a reply from
            // December seen in January reads "去年".
            int dis = curmonth - replymonth;
            if (dis == 1) {
                retTime = "上个月";
            } else {
                retTime = dis + "个月前";
            }
        } else {
            // A year gap of 1 reads "去年" and 2 reads "前年"; any larger gap is shown as a count.
            int dis = curyear - replyyear;
            if (dis == 1) {
                retTime = "去年";
            } else if (dis == 2) {
                retTime = "前年";
            } else {
                retTime = dis + "年前";
            }
        }
        return retTime;
    }
}
