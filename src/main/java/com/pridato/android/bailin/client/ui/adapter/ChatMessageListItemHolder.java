/*
 * Holds one inflated chat row and looks up its avatar, time and content views on first request,
 * keeping each found view in a field so later calls skip findViewById.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class ChatMessageListItemHolder {

    private static final String TAG = ChatMessageListItemHolder.class.getSimpleName();

    private View mRow;
    private ImageView img;
    private TextView time;
    private TextView content;

    public ChatMessageListItemHolder(View mRow) {
        this.mRow = mRow;
    }

    public TextView getContent() {
        // The lookup runs only while the field is null, so an id missing from the row is searched
        // again on every call and null is returned.
        if (content == null) {
            content = (TextView) mRow.findViewById(R.id.chat_content);
        }
        return content;
    }

    public TextView getTime() {
        if (time == null) {
            time = (TextView) mRow.findViewById(R.id.chat_time);
        }
        return time;
    }

    public ImageView getImg() {
        if (img == null) {
            img = (ImageView) mRow.findViewById(R.id.chat_headImg);
        }
        return img;
    }
}
