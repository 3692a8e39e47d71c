/*
 * Caches the content, time and avatar views of one inflated chat row. Each getter calls
 * findViewById on the row while its field is null, then returns the stored view.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

public class ChatMessageListItemHolder {

	
	private View mRow;

	private static final String TAG=ChatMessageListItemHolder.class.getSimpleName();
	
	private TextView content, time;

	private ImageView img;
	
	/**
	 * row must come from a layout holding chat_content, chat_time and chat_headImg, or the
	 * matching getter returns null.
	 */
	public ChatMessageListItemHolder(View row) {
		mRow = row;
	}

	public TextView getContent() {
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
	
	public ImageView getImg(){
		if(img==null){
			img=(ImageView)mRow.findViewById(R.id.chat_headImg);
		}
		return img;
	}
}
