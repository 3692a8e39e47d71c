/*
 * Turns a caller-supplied LinkedList of ChatMessage objects into chat rows. Each row uses one of
 * two layouts, chosen by whether the message's userid equals SessionManager.userProfile.id.
 * getView inflates the row, wraps it in a ChatMessageListItemHolder, starts an avatar download,
 * and fills in the text and formatted time. The list is stored by reference and returned by
 * getChatMessages, so changes made through either reference are the rows this adapter reports.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Util;
import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;

import java.util.LinkedList;

public class ChatMessageListAdapter extends BaseAdapter {

	private static final String TAG = ChatMessageListAdapter.class
			.getSimpleName();

	private Context mContext;

	private LayoutInflater mInflater;

	private LinkedList<ChatMessage> chatMessages;

	/**
	 * View-type codes from getItemViewType: 0 for messages whose userid matches the signed-in
	 * profile, 1 for all others.
	 */
	private final int MY_MESSAGE = 0, OTHER_MESSAGE = 1;

	/**
	 * Avatar URL for every message not sent by the signed-in user. Null or empty means those rows
	 * start no download.
	 */
	private String imgurl;

	public ChatMessageListAdapter(Context context,
			LinkedList<ChatMessage> chatMessages, String imgurl) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.chatMessages = chatMessages;
		this.imgurl = imgurl;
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
		ChatMessage chatMessage = chatMessages.get(position);
		View row = null;
		// A message whose userid equals the session id gets my_chat_message_row. Any other message
		// gets other_chat_message_row.
		int type = getItemViewType(position);
		if (type == MY_MESSAGE) {
			row = mInflater.inflate(R.layout.my_chat_message_row, null);
		} else {
			row = mInflater.inflate(R.layout.other_chat_message_row, null);
		}
		ChatMessageListItemHolder holder = new ChatMessageListItemHolder(row);
		row.setTag(holder);
		ImageView headimg = holder.getImg();
		// Own messages take the session profile's imgUrl, and others take the constructor's
		// imgurl. A null or empty URL skips the download and leaves the layout's image.
		if (chatMessage.userid == SessionManager.userProfile.id) {
			String imgUrl = SessionManager.userProfile.imgUrl;
			if (imgUrl != null && imgUrl.length() > 0) {
				SessionManager.imageDownloader.download(imgUrl, headimg);
			}
		} else {
			if (imgurl != null && imgurl.length() > 0) {
				SessionManager.imageDownloader.download(imgurl, headimg);
			}
		}
		TextView contentTV = holder.getContent();
		TextView timeTV = holder.getTime();
		contentTV.setText(chatMessage.msg);
		// time is read as epoch milliseconds in decimal digits. For example, "1400000000000" is
		// parsed to a long, formatted by Util.parseMillisecond, then passed through
		// MyReplyAdapter.getDisplayTime.
		try {
			String replytime = Util.parseMillisecond(Long
					.parseLong(chatMessage.time));
			timeTV.setText(MyReplyAdapter.getDisplayTime(replytime));
		} catch (Exception e) {
			// When time is not a number, only own messages show it unparsed through
			// getDisplayTime. Other users' rows keep the time text the layout supplies.
			if (chatMessage.userid == SessionManager.userProfile.id) {
				timeTV.setText(MyReplyAdapter.getDisplayTime(chatMessage.time));
			}
			e.printStackTrace();
		}
		return row;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage chatMessage = chatMessages.get(position);
		if (chatMessage.userid == SessionManager.userProfile.id) {
			return MY_MESSAGE;
		} else {
			return OTHER_MESSAGE;
		}

	}

}
