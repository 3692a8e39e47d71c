/*
 * Feeds a ListView with chat messages, one row per ChatMessage, drawing the signed-in user's
 * messages with one row layout and everyone else's with another. getItemViewType picks the side by
 * comparing each message's userid with SessionManager.userProfile.id. getView uses the same test
 * to choose the avatar URL and to decide what to show when the timestamp will not parse. The
 * message list is held by reference, so the caller and getChatMessages share it with the adapter.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.parcelableBeans.ChatMessage;

import java.util.LinkedList;

public class ChatMessageListAdapter extends BaseAdapter {

    private final int MY_MESSAGE = 0;
    private final int OTHER_MESSAGE = 1;

    private static final String TAG = ChatMessageListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    private Context mContext;

    private LinkedList<ChatMessage> chatMessages;
    /**
     * Avatar URL used for every message not sent by the signed-in user; the user's own messages
     * use the session profile's URL instead.
     */
    private String imgurl;

    public ChatMessageListAdapter(Context context, LinkedList<ChatMessage> cmsgs,String imgurl){
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chatMessages=cmsgs;
        this.imgurl=imgurl;
    }

    public LinkedList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return chatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ChatMessage cMessage = chatMessages.get(position);

        int itemViewType = getItemViewType(position);
        // A fresh row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's own text and no earlier avatar or time carries over.
        if (itemViewType == MY_MESSAGE) {
            convertView = mInflater.inflate(R.layout.my_chat_message_row, null);
        } else {
            convertView = mInflater.inflate(R.layout.other_chat_message_row, null);
        }

        ChatMessageListItemHolder itemHolder  = new ChatMessageListItemHolder(convertView);

        convertView.setTag(itemHolder);

        ImageView headimg = itemHolder.getImg();
        if(cMessage.userid == SessionManager.userProfile.id){
            String imgUrl = SessionManager.userProfile.imgUrl;
            if(null != imgUrl && imgUrl.length() > 0){
                SessionManager.imageDownloader.download(imgUrl, headimg);
            }
        }else{
            if(null != imgurl && imgurl.length() > 0){
                SessionManager.imageDownloader.download(imgurl, headimg);
            }
        }

        TextView contentTV = itemHolder.getContent();
        TextView timeTV = itemHolder.getTime();

        contentTV.setText(cMessage.msg);

        try {
            // cMessage.time holds epoch milliseconds as text; Long.parseLong throws on null or
            // non-numeric values, and that lands in the catch below.
            String replytime = Util.parseMillisecond(Long.parseLong(cMessage.time));

            timeTV.setText(MyReplyAdapter.getDisplayTime(replytime));
        } catch (Exception e) {
            // 时间无法解析时，只为用户自己的消息直接显示原始时间
            if(cMessage.userid == SessionManager.userProfile.id)
                timeTV.setText(MyReplyAdapter.getDisplayTime(cMessage.time));
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns MY_MESSAGE (0) when the sender id equals the session user's id, otherwise
        // OTHER_MESSAGE (1).
        ChatMessage cMessage = chatMessages.get(position);

        if (cMessage.userid == SessionManager.userProfile.id) {
            return MY_MESSAGE;
        } else {
            return OTHER_MESSAGE;
        }
    }
}
