/*
 * Keeps a static list of the user's replies and a static buffer of requests, both shared by every
 * instance, and shows each reply as a row with head image, unread count, requester name, reply
 * text and a relative time. New-message hints move the matching reply to the top, and hasUnreadMsg
 * tells whether any reply has unread messages. The request buffer is a lookup store keyed by
 * request id: addRequestToBuff fills it without duplicates and getRequestById reads it.
 * getDisplayTime turns a formatted timestamp into a Chinese relative-time phrase by comparing it
 * field by field with the current time.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import com.pridato.android.bailin.parcelableBeans.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class MyReplyAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	
	private static final String TAG = MyReplyAdapter.class.getSimpleName();

	private Context mContext;
	
	private static LinkedList<Reply> myReplies = new LinkedList<Reply>();

	private static HashMap<Integer, TextView> unreadmsgnumLists = new HashMap<Integer, TextView>();
	
	/**
	 * Incremented once for each addMessageNumHint call that finds its reply.
	 */
	static int temp = 0;


	/**
	 * Linear search over the buffer; returns null when no buffered request has this id.
	 */
	public static Request getRequestById(int requestId) {
		
		for(int i = 0, size = buff_requests.size(); i < size; i++) {
			Request req = buff_requests.get(i);
			if(req.id == requestId) {
				return req;
			}
		}
		
		return null;
		
	}
	
	/**
	 * A request whose id is already buffered is dropped even if its other fields differ; new
	 * requests go to the head.
	 */
	public static void addRequestToBuff(Request aRequest) {
		
		for(int i = 0, size = buff_requests.size(); i < size; i++) {
			Request request = buff_requests.get(i);
			if(request.id == aRequest.id) {
				return;
			}
		}
		
		buff_requests.addFirst(aRequest);
		
	}
	
	/**
	 * Returns the id of the first reply made to this request, or -1 when there is none.
	 */
	public static int isReplyExisted(int requestId) {
		
		for(int i = 0, size = myReplies.size(); i < size; i++) {
			Reply reply = myReplies.get(i);
			if(reply.reqid == requestId) {
				return reply.id;
			}		
		}
		
		return -1;
		
	}
	
	/**
	 * Declared after the methods that use it, but it is still initialised when the class loads,
	 * before any of them can run.
	 */
	private static LinkedList<Request> buff_requests = new LinkedList<Request>();
		
	public MyReplyAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	/**
	 * Head insertion reverses the batch: adding [a, b] to [x] gives [b, a, x]. Null or empty input
	 * is ignored.
	 */
	public static void addMyReplyList(ArrayList<Reply> replies) {
		
		if(replies != null && replies.size() > 0) {
			for(int i = 0, size = replies.size(); i < size; i++) {
				myReplies.addFirst(replies.get(i));
			}
		}
	}
	
	public static void addMyReply(Reply anewReply) {
		
		if(anewReply != null) {
			// Appends at the tail, unlike the batch method.
			myReplies.add(anewReply);
		}
	}
	
	/**
	 * Moves the matching reply to the top of the list by replacing it with a copy made through the
	 * Reply copy constructor, which counts one more unread message. Returns false when no reply
	 * has this id.
	 */
	public static boolean addMessageNumHint(int replyId) {
	
		boolean exist = false;
		
		for(int i = 0; i < myReplies.size(); i++) {
			if(myReplies.get(i).id == replyId) {
				exist = true;
				Reply reply = myReplies.get(i);
				// Removing before the head insert keeps a single entry for the reply, and the loop
				// breaks right after, so the shifted indexes are never revisited.
				myReplies.remove(i);
				myReplies.addFirst(new Reply(reply));
				temp++;
				break;
			}
		}
		return exist;	
	}
	
	public static boolean hasUnreadMsg() {
		boolean hasunreadmsg = false;
		for(int i = 0; i < myReplies.size(); i++) {
			if(myReplies.get(i).unreadmessagenum != 0) {
				hasunreadmsg = true;
				break;
			}
		}
		
		return hasunreadmsg;
	}
	
	
	/**
	 * Throws if position is outside the list, as LinkedList.get does.
	 */
	public static Reply getReply(int position) {
		return myReplies.get(position);
	}

	
	@Override
	public int getCount() {
		return myReplies.size();
	}

	@Override
	public Object getItem(int i) {
		return myReplies.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_reply_row, null);
			ReplyListViewItemHolder holder = new ReplyListViewItemHolder(convertView);
			convertView.setTag(holder);
		}
		
        ReplyListViewItemHolder holder = (ReplyListViewItemHolder)convertView.getTag();
        
        Resources resource = mContext.getResources();
        
        Reply myreply = myReplies.get(position);
        
        ImageView headImg = holder.getHeadImage();     
        String imgUrl = myreply.imgurl;      
        if(imgUrl != null && imgUrl.length() > 0) {
        	SessionManager.imageDownloader.download(imgUrl, headImg);
        }
        
        Log.e(TAG, "unreadmsgnum: " + position + "  " + myReplies.get(position).unreadmessagenum);
        TextView unreadmsgnum = holder.getUnreadmsg();
        // The badge shows the actual count and is hidden when the count is zero.
        if(myReplies.get(position).unreadmessagenum == 0) {
        	unreadmsgnum.setVisibility(View.GONE);
        }else {
        	unreadmsgnum.setVisibility(View.VISIBLE);
        	unreadmsgnum.setText(myReplies.get(position).unreadmessagenum + "");
        }
        
        TextView requestName = holder.getRequestName();
        
        if(myreply.nickname != null && myreply.nickname.length() != 0) {
        	requestName.setText(myreply.nickname);
        }else {
        	requestName.setText(resource.getString(com.pridato.android.bailin.R.string.default_name));
        }
        
        TextView description = holder.getDescription();
        description.setText(resource.getString(R.string.i_say) + myreply.description);

        TextView datetime = holder.getDateTime();
        // time holds milliseconds as a decimal string, and a non-numeric value makes
        // Long.parseLong throw. getDisplayTime then needs digits in the places the yyyy/MM/dd
        // HH:mm pattern puts them.
        String time = Util.parseMillisecond(Long.parseLong(myreply.time));
        datetime.setText(getDisplayTime(time));
        
        return convertView;     
    }
	
	   public static String getDisplayTime(String time) {
			// Both timestamps are read by fixed character positions: year at 0-3, month at 5-6,
			// day at 8-9, hour at 11-12 and minute at 14-15. The input must therefore use the same
			// layout as this pattern.
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// The current time is formatted in the device's default time zone.
			String curtime = SDF.format(new Date());
			
			int requestyear = Integer.parseInt(time.substring(0, 4));
			int requestmonth = Integer.parseInt(time.substring(5, 7));
			int requestday = Integer.parseInt(time.substring(8, 10));
			int requesthour = Integer.parseInt(time.substring(11, 13));
			int requestminutes = Integer.parseInt(time.substring(14, 16));
			
			int curryear = Integer.parseInt(curtime.substring(0, 4));
			int currmonth = Integer.parseInt(curtime.substring(5, 7));
			int currday = Integer.parseInt(curtime.substring(8, 10));
			int currhour = Integer.parseInt(curtime.substring(11, 13));
			int currminutes = Integer.parseInt(curtime.substring(14, 16));
			
			String mytime;

			// The cases run from finest to coarsest: same hour gives minutes, same day gives
			// hours, same month gives days, same year gives months, and anything else gives years.
			// A minute difference of zero or less shows 刚刚 ("just now"). For example, a request at
			// 09:50 viewed at 10:05 on the same day falls into the hour case and shows 1小时前.
			if(requestyear == curryear && requestmonth == currmonth && requestday == currday && requesthour == currhour) {
				int diff = currminutes - requestminutes;
				if(diff <= 0) mytime = "刚刚";
				else
					mytime = diff + "分钟前";
			}else if(requestyear == curryear && requestmonth == currmonth && requestday == currday) {
				int diff = currhour - requesthour;
				// A negative hour difference has 12 added, so -3 becomes 9.
				if(diff < 0) diff += 12;
				mytime = diff + "小时前";
			}else if(requestyear == curryear && requestmonth == currmonth) {
				int diff = currday - requestday;
				// A difference of 1 shows 昨天 ("yesterday") and 2 shows 前天 ("the day before
				// yesterday"). Any other value is shown as a number of days.
				if(diff == 1) mytime = "昨天";
				else if(diff == 2) mytime = "前天";
				else
					mytime = diff + "天前";
			}else if(requestyear == curryear) {
				int diff = currmonth - requestmonth;
				// Only the month fields are compared, so a request on the last day of the previous
				// month shows 上个月 ("last month") even one day later.
				if(diff == 1) mytime = "上个月" ;
				else
					mytime = diff + "个月前";
			}else {
				int diff = curryear - requestyear;
				// Only the year fields count here: 1 shows 去年 ("last year") and 2 shows 前年 ("the
				// year before last").
				if(diff == 1) mytime = "去年";
				else if(diff == 2) mytime = "前年";
				else
					mytime = diff + "年前";
			}
			
			return mytime;
		}

}
