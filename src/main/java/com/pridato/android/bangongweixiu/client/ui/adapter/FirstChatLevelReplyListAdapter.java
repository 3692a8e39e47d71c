/*
 * Lists the replies to one request, drawing on a static reply list shared by all instances.
 * addGlobalOtherReplyList feeds the shared list. At construction, each adapter copies the replies
 * whose reqid equals its requestId into its own list. Replies added to the shared list later reach
 * an instance only through its addSingleRequest methods. Unread counts live on the Reply objects:
 * addMessageNumHkint raises one by reply id in the shared list, and setMsgReaded zeroes it in both
 * lists.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.LinkedList;

public class FirstChatLevelReplyListAdapter extends BaseAdapter {
	private static final String TAG = FirstChatLevelReplyListAdapter.class
			.getSimpleName();

	// 存放收到的全部回复
	private static LinkedList<Reply> globalOtherReplyList = new LinkedList<Reply>();

	// 存放单个request的回复
	private LinkedList<Reply> singleRequestOtherReplyList = new LinkedList<Reply>();
	
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	/**
	 * Only read in the constructor, to filter the shared list.
	 */
	private int requestId;
	
	public FirstChatLevelReplyListAdapter(Context context,int requestId) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.requestId=requestId;
		// The copy keeps the shared list's order. For example, global [r3 (req 7), r2 (req 5), r1
		// (req 7)] with requestId 7 gives [r3, r1], and those are the same Reply objects, so count
		// changes on them show in both lists.
		int size=globalOtherReplyList.size();
		for(int i=0;i<size;i++){
			Reply reply=globalOtherReplyList.get(i);
			if(reply.reqid==requestId){
				singleRequestOtherReplyList.add(reply);
			}
		}
	}

	/**
	 * Each element is pushed onto the front in turn, so a batch [a, b, c] sits as c, b, a ahead of
	 * older replies. Null or empty input changes nothing, and ids are not checked for duplicates.
	 */
	public static void addGlobalOtherReplyList(ArrayList<Reply> otherReplyList) {
		// 将新收到的回复添加到globalOtherReplyList里
		if(otherReplyList==null||otherReplyList.size()<=0){
			return;
		}
		int size=otherReplyList.size();
		for(int i=0;i<size;i++){
			globalOtherReplyList.addFirst(otherReplyList.get(i));
		}
	}
	
	/**
	 * Same front insertion as the static method, but only into this adapter's list and with no
	 * reqid check, so the caller decides which replies belong here.
	 */
	public void addSingleRequestOtherReplyList(
			ArrayList<Reply> otherReplyList) {
		if(otherReplyList==null||otherReplyList.size()<=0){
			return;
		}
		int size=otherReplyList.size();
		for(int i=0;i<size;i++){
			singleRequestOtherReplyList.addFirst(otherReplyList.get(i));
		}
	}
	
	public void addSingleRequestOtherReply(Reply reply){
		if(reply!=null){
			singleRequestOtherReplyList.addFirst(reply);
		}
	}

	/**
	 * Linear search of the shared list by reply id. Returns the first match's reqid, or 0 when no
	 * reply has that id.
	 */
	public static int getRequestIdByReply(int replyid) {
		int len = globalOtherReplyList.size();
		for (int i = 0; i < len; i++) {
			if (globalOtherReplyList.get(i).id == replyid) {
				return globalOtherReplyList.get(i).reqid;
			}
		}
		return 0;
	}

	public Reply getSingleRequestOtherReply(int position) {
		return singleRequestOtherReplyList.get(position);
	}

	/**
	 * Adds one to unreadmessagenum of the first shared reply with this id. Returns whether such a
	 * reply was found; with no match, nothing changes.
	 */
	public static boolean addMessageNumHkint(int replyid) {
		int len = globalOtherReplyList.size();
		boolean res = false;
		for (int i = 0; i < len; i++) {
			if (globalOtherReplyList.get(i).id == replyid) {
				globalOtherReplyList.get(i).unreadmessagenum += 1;
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Zeroes the count in the shared list, then in this adapter's list. The second pass reaches
	 * replies added here that are not the shared objects.
	 */
	public void setMsgReaded(int replyid) {
		int len = globalOtherReplyList.size();
		for (int i = 0; i < len; i++) {
			if (globalOtherReplyList.get(i).id == replyid) {
				globalOtherReplyList.get(i).unreadmessagenum = 0;
				break;
			}
		}
		if (singleRequestOtherReplyList == null
				|| singleRequestOtherReplyList.size() <= 0) {
			return;
		}
		len = singleRequestOtherReplyList.size();
		for (int i = 0; i < len; i++) {
			if (singleRequestOtherReplyList.get(i).id == replyid) {
				singleRequestOtherReplyList.get(i).unreadmessagenum = 0;
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return singleRequestOtherReplyList.size();
	}

	@Override
	public Object getItem(int i) {
		return singleRequestOtherReplyList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row;
		OtherReplyListViewItemHolder holder = null;

		// A recycled convertView brings its holder, so every field below, including the badge
		// visibility, is set on each call to overwrite the previous item's values.
		if (convertView == null) {
			row = mInflater.inflate(R.layout.first_level_custom_row, null);
			holder = new OtherReplyListViewItemHolder(row);
			row.setTag(holder);
		} else {
			row = convertView;
		}

		holder = (OtherReplyListViewItemHolder) row.getTag();

		TextView nickname = holder.getNickname();
		String temp = singleRequestOtherReplyList.get(position).nickname;
		// A null, empty or whitespace-only nickname falls back to the default_name string.
		if (temp == null || temp.trim().length() == 0) {
			temp = mContext.getResources().getString(
					R.string.default_name);
		}
		nickname.setText(temp);

		ImageView headImg = holder.getHeadImg();
		if (headImg == null) {
			Log.e(TAG, "headImg is null");
		}
		String imgUrl = singleRequestOtherReplyList.get(position).imgurl;
		SessionManager.imageDownloader.download(imgUrl, headImg);
		TextView unreadmsgnum = holder.getUnreadmsgnumhint();
		// The badge is hidden at zero; otherwise it shows the count, e.g. 3 becomes "3".
		if (singleRequestOtherReplyList.get(position).unreadmessagenum == 0) {
			unreadmsgnum.setVisibility(View.GONE);
		} else {
			unreadmsgnum.setVisibility(View.VISIBLE);
			unreadmsgnum.setText(""
					+ singleRequestOtherReplyList.get(position).unreadmessagenum);
		}

		TextView item = holder.getDescriptionTV();
		item.setText(singleRequestOtherReplyList.get(position).description);

		// 显示时间
		TextView timeTV = holder.getTimeTV();
		// time must hold epoch milliseconds as digits. Otherwise Long.parseLong throws
		// NumberFormatException, and nothing here catches it.
		String replydate = Util.parseMillisecond(Long.parseLong(singleRequestOtherReplyList
				.get(position).time));
		timeTV.setText(MyReplyAdapter.getDisplayTime(replydate));
		return row;
	}

}
