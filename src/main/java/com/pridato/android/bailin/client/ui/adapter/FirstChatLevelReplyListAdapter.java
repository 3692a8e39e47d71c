/*
 * Lists the replies that belong to one request, each shown with nickname, avatar, unread-message
 * badge, description and time. A static list shared by every instance collects replies from all
 * requests. The constructor copies those whose reqid matches its requestId into the per-instance
 * list that backs the rows. Static helpers look up and update the shared list by reply id, while
 * the instance adders and setMsgReaded keep the per-instance list in step, since later static
 * additions do not reach an adapter that is already built.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.Reply;

import java.util.ArrayList;
import java.util.LinkedList;

public class FirstChatLevelReplyListAdapter extends BaseAdapter
{

    private static final String TAG = FirstChatLevelReplyListAdapter.class.getSimpleName();
    /**
     * Shared by all adapters for the life of the class; nothing here removes entries, so each
     * addGlobalOtherReplyList call only grows it.
     */
    private static LinkedList<Reply> globalOtherReplyList = new LinkedList<Reply>();
    private LinkedList<Reply> singleRequestOtherReplyList = new LinkedList<Reply>();
    private LayoutInflater mInflater;
    private Context mContext;
    private int requestId;


    public FirstChatLevelReplyListAdapter(Context context, int requestId)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.requestId = requestId;
        // Adds the same Reply references held by the global list, so unread counts changed through
        // the global list also show here for entries copied in this loop.
        int length = globalOtherReplyList.size();
        for (int i = 0; i < length; i++)
        {
            Reply ro = globalOtherReplyList.get(i);
            if (ro.reqid == requestId)
                singleRequestOtherReplyList.add(ro);
        }
    }

    public static void addGlobalOtherReplyList(ArrayList<Reply> replys)
    {
        if (replys != null && replys.size() > 0)
        {
            int length = replys.size();
            for (int i = 0; i < length; i++)
            {
                // addFirst per element reverses the batch: passing [a, b, c] leaves the list
                // starting c, b, a, ahead of older entries.
                globalOtherReplyList.addFirst(replys.get(i));
            }
        }
    }

    public void addSingleRequestOtherReplyList(ArrayList<Reply> replys)
    {
        if (replys != null && replys.size() > 0)
        {
            int length = replys.size();
            for (int i = 0; i < length; i++)
            {
                singleRequestOtherReplyList.addFirst(replys.get(i));
            }
        }
    }

    public void addSingleRequestOtherReply(Reply reply)
    {
        if (reply != null)
        {
            singleRequestOtherReplyList.addFirst(reply);
        }
    }

    public static int getRequestIdByReply(int repid)
    {
        for (int i = 0; i < globalOtherReplyList.size(); i++)
        {
            if (globalOtherReplyList.get(i).id == repid)
            {
                // The first match wins; 0 is returned when no reply has that id, so callers cannot
                // tell a miss from a real request id of 0.
                return globalOtherReplyList.get(i).reqid;
            }
        }
        return 0;
    }

    public Reply getSingleRequestOtherReply(int pos)
    {
        return singleRequestOtherReplyList.get(pos);
    }

    public static boolean addMessageNumHkint(int replyid)
    {
        for (int i = 0; i < globalOtherReplyList.size(); i++)
        {
            if (globalOtherReplyList.get(i).id == replyid)
            {
                // Bumps only the global entry; rows draw from this adapter's list, which sees the
                // change only when it holds the same Reply object.
                globalOtherReplyList.get(i).unreadmessagenum += 1;
                return true;
            }
        }
        return false;
    }

    public void setMsgReaded(int msgReadedReplyId)
    {
        int i;
        for (i = 0; i < globalOtherReplyList.size(); i++)
        {
            if (globalOtherReplyList.get(i).id == msgReadedReplyId)
            {
                globalOtherReplyList.get(i).unreadmessagenum = 0;
                break;
            }
        }
        // The global entry is cleared first; the per-instance pass also runs because its list may
        // hold separate Reply objects added through the instance adders.
        if (singleRequestOtherReplyList == null || singleRequestOtherReplyList.size() <= 0)
            return;
        for (i = 0; i < singleRequestOtherReplyList.size(); i++)
        {
            if (singleRequestOtherReplyList.get(i).id == msgReadedReplyId)
            {
                singleRequestOtherReplyList.get(i).unreadmessagenum = 0;
                break;
            }
        }
    }

    public int getCount()
    {
        return singleRequestOtherReplyList.size();
    }

    public Object getItem(int index)
    {
        return singleRequestOtherReplyList.get(index);
    }

    public long getItemId(int index)
    {
        return index;
    }

    public View getView(int index, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // New rows get a holder stored as the tag; recycled rows reuse it, so every field
            // below must be set on each call to overwrite the previous item's values.
            convertView = mInflater.inflate(R.layout.first_level_custom_row, null);
            OtherReplyListViewItemHolder itemHolder = new OtherReplyListViewItemHolder(convertView);
            convertView.setTag(itemHolder);
        }
        OtherReplyListViewItemHolder itemHolder = (OtherReplyListViewItemHolder) convertView.getTag();

        TextView nickname = itemHolder.getNickname();
        String nicknameStr = singleRequestOtherReplyList.get(index).nickname;
        if (nicknameStr == null || nicknameStr.trim().length() == 0)
            nicknameStr = mContext.getResources().getString(R.string.default_name);
        nickname.setText(nicknameStr);

        ImageView headImg = itemHolder.getHeadImg();
        if (headImg == null)
        {
            Log.e(TAG, "headImg is null");
        }
        String imgUrl = singleRequestOtherReplyList.get(index).imgurl;
        SessionManager.imageDownloader.download(imgUrl, headImg);

        TextView unreadmsgnum = itemHolder.getUnreadmsgnumhint();
        // A count of 0 hides the badge; any other value, including negatives, is shown as its
        // number.
        if (singleRequestOtherReplyList.get(index).unreadmessagenum == 0)
        {
            unreadmsgnum.setVisibility(View.GONE);
        }
        else
        {
            unreadmsgnum.setVisibility(View.VISIBLE);
            unreadmsgnum.setText("" + singleRequestOtherReplyList.get(index).unreadmessagenum);
        }

        TextView item = itemHolder.getDescriptionTV();
        item.setText(singleRequestOtherReplyList.get(index).description);

        TextView timeTV = itemHolder.getTimeTV();
        // The time is parsed without a try block, so a null or non-numeric time string throws
        // NumberFormatException out of getView.
        String replydate = Util.parseMillisecond(Long.parseLong(singleRequestOtherReplyList.get(index).time));
        String displayRequestDate = MyReplyAdapter.getDisplayTime(replydate);
        timeTV.setText(displayRequestDate);

        return convertView;
    }
}
