/*
 * Keeps one process-wide list of friend profiles in a static field and shows it in a ListView.
 * Every adapter instance reads that same list, so static calls made before or after construction
 * change what all instances show. initFriendProfile appends profiles and fills in a contact name
 * by matching each profile's mobile number against the phone's contacts. addMessageNumHint,
 * setMsgReaded and hasUnreadMsg set and test the per-friend newmessagenum flag, which getView
 * turns into a visible or hidden hint. None of the static methods call notifyDataSetChanged, so
 * the caller must refresh the list view after changing the list.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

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

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;

import java.util.LinkedList;
import java.util.List;

public class MyFriendsAdapter extends BaseAdapter {

    private static final String TAG = MyFriendsAdapter.class.getSimpleName();
    /**
     * Static, so the list outlives any adapter and is shared by every instance. No method here
     * removes entries, so calling initFriendProfile twice with the same profiles appends them a
     * second time.
     */
    private static LinkedList<Profile> friendprofile = new LinkedList<Profile>(); // shared
                                                                                 // data
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Appends each profile in input order, then sets its contactname when the phone's contacts
     * hold a row whose number equals the profile's mobile exactly. The list stores the same
     * object, so a name set after add still shows in the list. Each profile runs one full contacts
     * query.
     */
    public static void initFriendProfile(List<Profile> profile, Context context) {
        for (int i = 0; i < profile.size(); i++) {
            Log.e(TAG, "initFriendProfile: " + i);
            friendprofile.add(profile.get(i));
            String name = getContactName(profile.get(i).mobile, context);
            if (name != null) {
                profile.get(i).contactname = name;
            }
        }
    }

    /**
     * Walks every phone-number row in the contacts provider and returns the display name of the
     * first row whose NUMBER string equals phoneNumber. It returns null when no row matches or the
     * query gives no cursor. Matching is plain string equality, so "138 0000 0000" and
     * "13800000000" count as different numbers.
     */
    private static String getContactName(String phoneNumber, Context context) {
        String contactname = null;
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                null, null, null);

        if (cursor == null) {
            return null;
        } else {
            // Columns are read by projection index: 0 is DISPLAY_NAME and 1 is NUMBER.
            while (cursor.moveToNext()) {

                // 按号码匹配联系人，取得联系人名字
                String number = cursor.getString(1);
                if (!TextUtils.isEmpty(number)) {
                    if (number.equals(phoneNumber)) {
                        contactname = cursor.getString(0);
                        break;
                    }
                }
            }
            // Reached on both the match and no-match paths, because break only leaves the loop.
            cursor.close();
        }
        return contactname;
    }

    /**
     * Sets newmessagenum to 1 on the first friend whose id equals userid; it does not count
     * messages. Returns false and changes nothing when no friend matches.
     */
    public static boolean addMessageNumHint(int userid) {
        boolean msgHint = false;
        for (int i = 0; i < friendprofile.size(); i++) {// 只修改第一个出现的对象
            if (userid == friendprofile.get(i).id) {
                friendprofile.get(i).newmessagenum = 1;
                msgHint = true;
                break;
            }
        }
        return msgHint;
    }

    /**
     * Clears the flag on the first matching friend only; an unknown id is ignored.
     */
    public static void setMsgReaded(int userid) {
        for (int i = 0; i < friendprofile.size(); i++) {// 只修改第一个出现的对象
            if (userid == friendprofile.get(i).id) {
                friendprofile.get(i).newmessagenum = 0;
                break;
            }
        }
    }

    /**
     * Returns true at the first friend with a nonzero newmessagenum, and false for an empty list.
     */
    public static boolean hasUnreadMsg() {
        boolean retValue = false;
        for (int i = 0; i < friendprofile.size(); i++) {
            if (friendprofile.get(i).newmessagenum != 0) {
                retValue = true;
                break;
            }
        }

        return retValue;
    }

    public MyFriendsAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return friendprofile.size();
    }

    @Override
    public Object getItem(int position) {
        return friendprofile.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves with its row whenever the shared list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendListViewItemHolder holder = null;

        // A holder is built and tagged only for a new row. A recycled convertView already carries
        // its holder, and the next step reads the holder back in both cases.
        if (convertView == null) {
            /* 从listview_friend_row.xml中实例化一个View */
            convertView = mInflater.inflate(R.layout.listview_friend_row, null);
            holder = new FriendListViewItemHolder(convertView);
            convertView.setTag(holder);
        }

        holder = (FriendListViewItemHolder)convertView.getTag();
        mContext.getResources();

        // set name
        String name_content = null;
        // Prefers the contact-book name filled in by initFriendProfile and falls back to the
        // profile's own name.
        if (friendprofile.get(position).contactname != null) {
            name_content = friendprofile.get(position).contactname;
        } else {
            name_content = friendprofile.get(position).name;
        }
        TextView v = holder.getName();
        v.setText(name_content);

        // set recent request
        String request = friendprofile.get(position).recentreq;
        TextView requestTV = holder.getRequest();
        RelativeLayout rl = holder.getRelativeLayout();
        // The whole request block is hidden for a null or empty recentreq. Otherwise the tab_post
        // string is put in front unless the text already starts with '我'. For example, "修打印机" is
        // shown as tab_post + "修打印机".
        if (request == null || request.length() == 0) {
            rl.setVisibility(View.GONE);
        } else {
            rl.setVisibility(View.VISIBLE);
            if (request.charAt(0) != '我') {
                request = mContext.getString(R.string.tab_post) + request;
            }
            requestTV.setText(request);
        }

        TextView newmsghint = holder.getNewmsghint();
        // Only zero versus nonzero matters here; the count itself is never shown.
        if (friendprofile.get(position).newmessagenum == 0) {
            newmsghint.setVisibility(View.GONE);
        } else {
            newmsghint.setVisibility(View.VISIBLE);
        }

        ImageView headImg = holder.getHeadImg();
        String url = friendprofile.get(position).imgUrl;
        // For a null or empty URL the downloader shows the default head image, so a recycled row
        // drops the previous friend's.
        SessionManager.imageDownloader.download(url, headImg);

        return convertView;
    }
}
