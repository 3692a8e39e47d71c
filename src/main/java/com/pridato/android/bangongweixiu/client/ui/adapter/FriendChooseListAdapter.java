/*
 * Shows a checklist of friend profiles. initFriendProfile appends profiles and rebuilds the public
 * choosed array, one flag per row, and getView reads that array to set each CheckBox. Callers read
 * or change choosed directly for the selection. While profiles are appended, each name is replaced
 * by the display name of the phone contact whose number matches, when one is found.
 */
package com.pridato.android.bangongweixiu.client.ui.adapter;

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

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendChooseListAdapter extends BaseAdapter {

	private static final String TAG = FriendChooseListAdapter.class
			.getSimpleName();

	private LayoutInflater mInflater;

	private Context mContext;

	private List<Profile> friendsList;

	/**
	 * Parallel to friendsList by index. It is null until initFriendProfile runs, and getView
	 * indexes it, so that call has to happen before rows are drawn.
	 */
	public boolean[] choosed;

	public FriendChooseListAdapter(Context context) {
		mContext = context;
		friendsList = new ArrayList<Profile>();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return friendsList.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row;
		FriendChooseListItemHolder holder = null;

		if (convertView == null) {
			row = mInflater.inflate(R.layout.listview_friend_choose_row, null);
			holder = new FriendChooseListItemHolder(row);
			row.setTag(holder);
		} else {
			row = convertView;
		}

		holder = (FriendChooseListItemHolder) row.getTag();

		Profile profile = friendsList.get(position);

		CheckBox cBox = holder.getCheckBox();

		TextView name = holder.getName();

		ImageView headImg = holder.getHeadImg();

		SessionManager.imageDownloader.download(profile.imgUrl, headImg);

		// The checkbox state comes from choosed. No listener is attached here, so tapping the box
		// does not write back into the array.
		cBox.setChecked(choosed[position]);

		name.setText(profile.name);

		return row;
	}

	public List<Profile> getFriendsList() {
		return friendsList;
	}

	/**
	 * Appends profile to friendsList; every friend starts checked.
	 */
	public void initFriendProfile(List<Profile> profile, Context context) {
		// The new array is sized for old plus new rows and filled with true, so earlier choices
		// are reset too. For example, 2 existing and 3 added give 5 flags, all checked.
		choosed = new boolean[friendsList.size() + profile.size()];
		Arrays.fill(choosed, true);
		for (int i = 0; i < profile.size(); i++) {
			friendsList.add(profile.get(i));
			// The name is written onto the same Profile object just added to friendsList, so the
			// row shows the contact name. With no match, the existing name stays.
			String contactName = getContactName(profile.get(i).mobile, context);
			if (contactName != null) {
				profile.get(i).name = contactName;
			}
		}
	}

	private String getContactName(String phoneNumber, Context context) {
		String temp = null;
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Queries every phone entry in the contacts provider and scans them in order. This needs
		// the READ_CONTACTS permission, and the provider is queried again for each profile.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, null);
		if (null != cur) {
			while (cur.moveToNext()) {
				String number = cur.getString(1);
				if (TextUtils.isEmpty(number)) {
					continue;
				} else {
					// The match is exact string equality, so a number stored with spaces or a
					// country prefix does not match. The first match wins.
					if (number.equals(phoneNumber)) {
						temp = cur.getString(0);
						break;
					}

				}
			}
			if (null != cur && !cur.isClosed()) {
				cur.close();
			}
		}
		return temp;
	}

}
