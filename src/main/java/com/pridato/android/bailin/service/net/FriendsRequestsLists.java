/*
 * Keeps paged request lists per friend id: the newest page, an older page and a merged list built
 * from both. Callers pass pages to updateFriendList with a LATEST, PREVIOUS or BOTH flag. A stored
 * entry keeps the page, may move its timestamp and updates its merged list, and an unknown friend
 * gets a new entry. getTimeStamp and getRequestList read an entry back by friend id.
 */
package com.pridato.android.bailin.service.net;

import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FriendsRequestsLists {
	/**
	 * Page selectors; BOTH refers to the merged list.
	 */
	public static final int LATEST = 1, PREVIOUS = 2, BOTH = 3;
	@SuppressWarnings("unused")
	private static final String TAG = FriendsRequestsLists.class
			.getSimpleName();
	private ArrayList<FriendRequestList> lists = new ArrayList<FriendRequestList>();

	private class FriendRequestList {
		String friendid;
		String timestamp;
		/**
		 * Timestamp given when the entry was created; unlike timestamp it is never reassigned
		 * afterwards.
		 */
		String staticstamp;
		List<Request> latestlist;
		List<Request> previouslist;
		LinkedList<Request> totallist;

		protected FriendRequestList(String friendid, String timestamp,
				List<Request> latestlist, List<Request> previouslist) {
			this.friendid = friendid;
			this.timestamp = timestamp;
			this.staticstamp = timestamp;
			this.latestlist = latestlist;
			this.previouslist = previouslist;
			this.totallist = new LinkedList<Request>();
			updateTotalList(FriendsRequestsLists.BOTH);
		}

		/**
		 * LATEST pushes each latest item onto the front one at a time, so a page [a, b, c] lands
		 * as c, b, a; PREVIOUS appends the older page in order at the back.
		 */
		protected void updateTotalList(int flag) {
			if (flag == FriendsRequestsLists.LATEST && latestlist != null) {
				for (int i = 0; i < latestlist.size(); i++) {
					totallist.addFirst(latestlist.get(i));
				}
			}
			if (flag == FriendsRequestsLists.PREVIOUS && previouslist != null) {
				for (int i = 0; i < previouslist.size(); i++) {
					totallist.addLast(previouslist.get(i));
				}
			}
			if (flag == FriendsRequestsLists.BOTH) {
				// rebuilt from both pages, so a stored friend's items are not added twice
				totallist.clear();
				if (latestlist != null) {
					for (int i = 0; i < latestlist.size(); i++) {
						totallist.addFirst(latestlist.get(i));
					}
				}
				if (previouslist != null) {
					for (int i = 0; i < previouslist.size(); i++) {
						totallist.addLast(previouslist.get(i));
					}
				}
			}
		}

	}

	public void updateFriendList(String friendid, String timestamp,
			List<Request> list, int flag) {
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).friendid.equals(friendid)) {
				// Any flag but PREVIOUS moves the stored timestamp, so loading an older page
				// leaves it as it was.
				if (flag != FriendsRequestsLists.PREVIOUS) {
					lists.get(i).timestamp = timestamp;
				} 
				if (flag == FriendsRequestsLists.LATEST) {
					lists.get(i).latestlist = list;
				}
				if (flag == FriendsRequestsLists.PREVIOUS) {
					lists.get(i).previouslist = list;
				}
				lists.get(i).updateTotalList(flag);
				return;
			}
		}
		// An unknown friend gets an entry only for LATEST or PREVIOUS, and the constructor builds
		// its merged list at once; with BOTH nothing is stored.
		if (flag == FriendsRequestsLists.LATEST) {
			lists.add(new FriendRequestList(friendid, timestamp, list, null));
		}
		if (flag == FriendsRequestsLists.PREVIOUS) {
			lists.add(new FriendRequestList(friendid, timestamp, null, list));
		}
	}

	/**
	 * LATEST gives the timestamp from the last non-PREVIOUS update; any other flag gives the one
	 * stored at creation. An unknown friend gives null.
	 */
	public String getTimeStamp(String friendid, int flag) {
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).friendid.equals(friendid)) {
				if (flag == FriendsRequestsLists.LATEST) {
					return lists.get(i).timestamp;
				} else {
					return lists.get(i).staticstamp;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored list objects themselves, not copies; an unknown friend or flag gives
	 * null.
	 */
	public List<Request> getRequestList(String friendid, int flag) {
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).friendid.equals(friendid)) {
				if (flag == FriendsRequestsLists.LATEST) {
					return lists.get(i).latestlist;
				}
				if (flag == FriendsRequestsLists.PREVIOUS) {
					return lists.get(i).previouslist;
				}
				if (flag == FriendsRequestsLists.BOTH) {
					return lists.get(i).totallist;
				}
			}
		}
		return null;
	}

}
