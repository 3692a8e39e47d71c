/*
 * Shows a checkable list of friend profiles, each with avatar, name and a checkbox whose state
 * comes from the public choosed array. initFriendProfile appends profiles and rebuilds choosed at
 * the new total length with every entry true. It also replaces each new profile's name with the
 * matching device contact's display name when one is found. getView reads choosed by position, so
 * initFriendProfile must run before rows are drawn.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.parcelableBeans.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendChooseListAdapter extends BaseAdapter
{

    private static final String TAG = FriendChooseListAdapter.class.getSimpleName();
    private List<Profile> friendsList;
    private LayoutInflater mInflater;
    /**
     * Parallel to friendsList by index; null until initFriendProfile runs, and callers can read or
     * flip entries directly.
     */
    public boolean choosed[];
    private Context mContext;

    public FriendChooseListAdapter(Context context)
    {
        mContext = context;
        friendsList = new ArrayList<Profile>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return friendsList.size();
    }

    public Object getItem(int i)
    {
        // Returns the position itself, boxed, rather than the Profile.
        return i;
    }

    public long getItemId(int i)
    {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        FriendChooseListItemHolder itemHolder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.listview_friend_choose_row, null);
            itemHolder = new FriendChooseListItemHolder(convertView);
            convertView.setTag(itemHolder);
        }
        else
        {
            itemHolder = (FriendChooseListItemHolder) convertView.getTag();
        }
        Profile friend = friendsList.get(position);
        CheckBox ckbx = itemHolder.getCheckBox();
        TextView nameTV = itemHolder.getName();
        ImageView headImg = itemHolder.getHeadImg();
        SessionManager.imageDownloader.download(friend.imgUrl, headImg);
        ckbx.setChecked(choosed[position]);
        nameTV.setText(friend.name);
        return convertView;
    }

    public List<Profile> getFriendsList()
    {
        return friendsList;
    }

    /**
     * Appends list to friendsList and checks every friend by default.
     */
    public void initFriendProfile(List<Profile> list, Context context)
    {
        int fLength = list.size();

        // Sized for old plus new entries and refilled with true, so any earlier unchecks are
        // reset: with 3 existing friends and 2 added, the array holds 5 true values.
        choosed = new boolean[friendsList.size() + fLength];
        Arrays.fill(choosed, true);
        for (int i = 0; i < list.size(); i++)
        {
            friendsList.add(list.get(i));

            String name = getContactName(list.get(i).mobile, context);

            if (name != null)
            {
                // The Profile object is already in friendsList, so renaming it here, after the
                // add, still changes what the row shows.
                list.get(i).name = name;
            }
        }
    }

    private String getContactName(String phonenum, Context context)
    {
        ContentResolver cResolver = context.getContentResolver();

        String[] PHONES_PROJECTION = new String[]
                { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
        // Queries every phone row in the contacts provider with no selection and scans them in
        // Java. The match is exact string equality, so a number stored with spaces or a country
        // prefix does not match.
        Cursor phoneCursor = cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONES_PROJECTION, null, null, null);

        String name = null;
        if (phoneCursor != null)
        {
            while (phoneCursor.moveToNext())
            {
                String phone = phoneCursor.getString(1);
                if (!TextUtils.isEmpty(phone))
                {
                    if (phone.equals(phonenum))
                    {
                        name = phoneCursor.getString(0);
                        break;
                    }
                }

            }

            // Closed on both the match and no-match paths; null is returned when nothing matches
            // or the query gave no cursor.
            phoneCursor.close();
        }
        return name;
    }
}
