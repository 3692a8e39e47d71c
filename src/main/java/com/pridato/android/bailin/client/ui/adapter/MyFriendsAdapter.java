/*
 * Keeps one static, process-wide list of friend profiles and shows it as list rows.
 * initFriendProfile appends profiles and, for each one, looks up the device contacts for a name
 * saved under the same mobile number. The static hint methods then set or clear a new-message
 * marker on a friend by id, and hasUnreadMsg reports whether any marker is set. Every adapter
 * instance reads the same list, so changes made through the static methods appear in any list once
 * it is refreshed. getView prefers the contact name over the profile name and shows the
 * recent-request line and message hint only when they have content.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.parcelableBeans.Profile;

import java.util.LinkedList;
import java.util.List;

public class MyFriendsAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	
	private static final String TAG = MyFriendsAdapter.class.getSimpleName();

	private Context mContext;
	
	/**
	 * Shared by all instances and static methods, and nothing here clears it, so each
	 * initFriendProfile call appends after whatever is already held.
	 */
	private static LinkedList<Profile> friendprofile = new LinkedList<Profile>();
	
	public MyFriendsAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The profile object stored in the list is the same one whose contactname is set afterwards,
	 * so getView sees the name from that later assignment. A profile whose number matches no
	 * contact keeps its existing contactname.
	 */
	public static void initFriendProfile(List<Profile> profile, Context context) {
		String contactname;
		for (int i = 0; i < profile.size(); i++) {
			Log.e(TAG, "initFriendProfile: " + i);
			friendprofile.add(profile.get(i));
			
			// Runs one full contacts query per profile, so the cost grows with the number of
			// friends times the number of contacts.
			contactname = getContactName(profile.get(i).mobile, context);
			if (contactname != null)
				profile.get(i).contactname = contactname;				
		}
	}
	
	//获取联系人名称
	private static String getContactName(String telnum, Context context) { 
		// Scans every phone row and returns the display name of the first row whose number string
		// equals telnum exactly, so a spacing or prefix difference means no match. Returns null
		// when the query gives no cursor or nothing matches.
		ContentResolver cr = context.getContentResolver();
		String[] PHONES_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		// get the name of the contact which have the mobile num
		
		if (phones != null) {
			while (phones.moveToNext()) {
				String phone = phones.getString(1);
				// Rows without a number are skipped, so equals is never called on a null phone.
				if (TextUtils.isEmpty(phone)) {
					continue;
				} else {
					if (phone.equals(telnum)) {
						String contactname = phones.getString(0);
						// The cursor is closed both on this early return and after a scan that
						// finds nothing.
						phones.close();
						return contactname;
					}
				}
			}
			phones.close();
		}
		return null;
	} 
	
	/**
	 * Sets the marker to 1 rather than counting, so several messages from one friend still show a
	 * single hint. Only the first friend with this id is changed, and false is returned when no
	 * friend has it.
	 */
	public static boolean addMessageNumHint(int userid) {
		boolean exist = false;
		
		for (int i = 0; i < friendprofile.size(); i++) {
			if (userid == friendprofile.get(i).id) {
				exist = true;
				friendprofile.get(i).newmessagenum = 1;
				break;
			}
		}
		
		return exist;
	}
	
	/**
	 * Clears the marker of the first friend with this id; an unknown id does nothing.
	 */
	public static void setMsgReaded(int userId) {
		for(int i = 0; i < friendprofile.size(); i++) {
			if(userId == friendprofile.get(i).id) {
				friendprofile.get(i).newmessagenum = 0;
				break;
			}
		}
	}
	
	public static boolean hasUnreadMsg() {
		boolean hasunreadmsg = false;
		for(int i = 0; i < friendprofile.size(); i++) {
			if(friendprofile.get(i).newmessagenum != 0) {
				hasunreadmsg = true;
				break;
			}
		}
		return hasunreadmsg;
	}
		
	@Override
	public int getCount() {
		return friendprofile.size();
	}
	
	@Override
	public Object getItem(int i) {
		return friendprofile.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// The row position serves as the id, so ids shift whenever the list changes.
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        // New rows get a holder stored as the view tag and recycled rows reuse it, so each field
        // below must be reset for every position.
        if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_friend_row, null);
			FriendListViewItemHolder holder = new FriendListViewItemHolder(convertView);
			convertView.setTag(holder);
		}
		
        FriendListViewItemHolder holder = (FriendListViewItemHolder)convertView.getTag();
        
        mContext.getResources();
        
        String name;
        if(friendprofile.get(position).contactname != null) {
        	name = friendprofile.get(position).contactname;
        }else {
        	name = friendprofile.get(position).name;
        }

        TextView nameview = holder.getName();
        nameview.setText(name);
        
        String req = friendprofile.get(position).recentreq;
               
        TextView reqview = holder.getRequest();
        
        RelativeLayout rl = holder.getRelativeLayout();
        
        // A null or empty request line hides the whole block, so a recycled row does not keep
        // another friend's text.
        if(req == null || req.length() == 0) {
        	rl.setVisibility(View.GONE);
        }else {
        	rl.setVisibility(View.VISIBLE);
        	// Text that does not start with 我 ("I") gets the app name prepended; text that starts
        	// with it is shown as is.
        	if(req.charAt(0) != '我') req = mContext.getString(R.string.app_name) + req;
        	reqview.setText(req);
        }
        
        TextView newmsghint = holder.getNewmsghint();
        // Only zero versus nonzero matters here; the count itself is never displayed.
        if(friendprofile.get(position).newmessagenum == 0) {
        	newmsghint.setVisibility(View.GONE);
        }else {
        	newmsghint.setVisibility(View.VISIBLE);
        }
                        
        String imgUrl = 	friendprofile.get(position).imgUrl;	
        ImageView imgView = holder.getHeadImg();
        // An empty url shows the default head, so a recycled row drops its last friend's image.
        SessionManager.imageDownloader.download(imgUrl, imgView);
        return convertView;
		
	}
	
}
