/*
 * Keeps, per friend id, the request pages fetched so far, with a paging timestamp, and merges them
 * into one combined list. updateFriendList finds or creates the entry for a friend; getTimeStamp
 * and getRequestList later read from it by the same id. Each call takes LATEST, PREVIOUS or BOTH
 * to choose which page it touches. Entries live in a list that is searched linearly and compared
 * with equals, so a null friend id stored in an entry would make later lookups throw.
 */
package com.pridato.android.bangongweixiu.service.net;

import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FriendsRequestsLists {
    
    private static final String TAG = FriendsRequestsLists.class.getSimpleName();
    
    /**
     * Selector values for the loadmoreidentify argument of every public method and of the inner
     * entry's merge step.
     */
    public static final int LATEST = 1;
    public static final int PREVIOUS = 2;
    public static final int BOTH = 3;
    
    private ArrayList<FriendRequestList> lists = new ArrayList<FriendRequestList>();

    /**
     * For a known friend, LATEST or BOTH replaces the current timestamp, while PREVIOUS leaves it
     * as it is. The chosen page is then stored and merged. For an unknown friend only LATEST or
     * PREVIOUS adds an entry; BOTH adds nothing.
     */
    public void updateFriendList(String friendid, String timestamp, List<Request> list, int loadmoreidentify){
        int length = lists.size();
        int findflag = -1;
        for(int i=0; i<length; i++){
            if(lists.get(i).friendid.equals(friendid)){
                findflag = i;
                break;
            }
        }
        
        if(findflag!=-1){
            if(loadmoreidentify != PREVIOUS){
                lists.get(findflag).timestamp = timestamp;        
            }
            
            if(loadmoreidentify == LATEST){
                lists.get(findflag).latestlist = list;
            }
            if(loadmoreidentify == PREVIOUS){
                lists.get(findflag).previouslist = list;
            }
            // BOTH stores no page here, so it only rebuilds the combined list from the pages
            // already held.
            lists.get(findflag).updateTotalList(loadmoreidentify);
        }
        else{
            if(loadmoreidentify == LATEST){
                lists.add(new FriendRequestList(friendid, timestamp, list, null));
            }
            if(loadmoreidentify == PREVIOUS){
                lists.add(new FriendRequestList(friendid, timestamp, null, list));
            }
        }
    }
    
    /**
     * LATEST returns the timestamp from the most recent LATEST or BOTH update. Any other value
     * returns staticstamp, which is set once, when the entry is created. Returns null for an
     * unknown friend.
     */
    public String getTimeStamp(String friendid, int loadmoreidentify){
        String result = null;
        int length = lists.size();
        for(int i=0; i<length; i++){
            if(lists.get(i).friendid.equals(friendid)){
                if(loadmoreidentify==LATEST){
                    result = lists.get(i).timestamp;
                }
                else{
                    result = lists.get(i).staticstamp;
                }
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the stored list itself, not a copy, or null for an unknown friend or an unrecognised
     * selector.
     */
    public List<Request> getRequestList(String friendid, int loadmoreidentify){
        List<Request> requests = null;
        int length = lists.size();
        for(int i=0; i<length; i++){
            if(lists.get(i).friendid.equals(friendid)){
                if(loadmoreidentify==LATEST){
                    requests = lists.get(i).latestlist;
                }
                else if(loadmoreidentify==PREVIOUS){
                    requests = lists.get(i).previouslist;
                }
                else if(loadmoreidentify==BOTH){
                    requests = lists.get(i).totallist;
                }
                break;
            }
        }
        return requests;
    }
    
    /**
     * One friend's pages: the latest page, the previous page, and totallist, which holds both in
     * display order.
     */
    private class FriendRequestList{
        String friendid;
        String timestamp;
        /**
         * Copied from timestamp in the constructor and never changed afterwards.
         */
        String staticstamp;
        List<Request> latestlist;
        List<Request> previouslist;
        LinkedList<Request> totallist;
        
        protected FriendRequestList(String friendid, String timestamp, List<Request> latestlist, List<Request> previouslist){
            this.friendid = friendid;
            this.timestamp = timestamp;
            this.staticstamp = this.timestamp;
            this.latestlist = latestlist;
            this.previouslist = previouslist;
            this.totallist = new LinkedList<Request>();
            this.updateTotalList(BOTH);
        }
        
        /**
         * Latest items are pushed to the front one by one, so their order flips. For example,
         * latest [a,b] followed by previous [c,d] gives [b,a,c,d]. LATEST and PREVIOUS append to
         * what is already there without removing earlier copies.
         */
        protected void updateTotalList(int loadmoreidentify){
            if(loadmoreidentify==LATEST){
                if(latestlist!=null){
                    int length = latestlist.size();
                    for(int i=0; i<length; i++){
                        totallist.addFirst(latestlist.get(i));
                    } 
                }
            }
            if(loadmoreidentify==PREVIOUS){
                if(previouslist!=null){
                    int length = previouslist.size();
                    for(int i=0; i<length; i++){
                        totallist.addLast(previouslist.get(i));
                    } 
                }
            }
            if(loadmoreidentify==BOTH){
                // BOTH rebuilds the combined list from the two pages: it is emptied first, so an
                // entry that already holds them does not get them twice.
                totallist.clear();
                if(latestlist!=null){
                    int length = latestlist.size();
                    for(int i=0; i<length; i++){
                        totallist.addFirst(latestlist.get(i));
                    } 
                }
                if(previouslist!=null){
                    int length = previouslist.size();
                    for(int i=0; i<length; i++){
                        totallist.addLast(previouslist.get(i));
                    } 
                }
            }
        }
    } 
}
