/*
 * Holds ids, a time, a description, an image URL, a nickname and a mobile plus an unread-message
 * counter, passable between Android components as a Parcelable. The two field constructors set the
 * counter to 0 or to a given value. The copy constructor duplicates a Reply while raising the
 * counter by one. Parcel transfer runs writeToParcel, then CREATOR, the private constructor and
 * readFromParcel, in matching order.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class Reply  implements Parcelable{
	
    public int id;
    public int userid;
    public int reqid;
    public String time;
    public String description;
    public String imgurl;
    public String nickname;
    public String mobile;
    /**
     * No constructor sets it and it is not written to a Parcel, so it is null on every Reply
     * rebuilt by CREATOR and is not carried by the copy constructor.
     */
    public String reqName;
    public int unreadmessagenum;
	public Reply(int id, int userid,int reqid, String time, String description,
			String imgurl, String nickname ,String mobile) {
		super();
		this.id = id;
		this.userid = userid;
		this.reqid=reqid;
		this.time = time;
		this.description = description;
		this.imgurl = imgurl;
		this.nickname = nickname;
		this.mobile = mobile;
		this.unreadmessagenum=0;
	}
	public Reply(int id, int userid,int reqid, String time, String description,
			String imgurl, String nickname ,String mobile,int unreadmsgnum) {
		super();
		this.id = id;
		this.userid = userid;
		this.reqid=reqid;
		this.time = time;
		this.description = description;
		this.imgurl = imgurl;
		this.nickname = nickname;
		this.mobile = mobile;
		this.unreadmessagenum=unreadmsgnum;
	}
	/**
	 * Each copy adds one, so copying a Reply whose count is 2 gives 3, and copying that copy gives
	 * 4. The string fields are shared references, not duplicated.
	 */
	public Reply(Reply reply){
	    this.id=reply.id;
	    this.userid=reply.userid;
	    this.reqid=reply.reqid;
	    this.time=reply.time;
	    this.description=reply.description;
	    this.imgurl=reply.imgurl;
	    this.nickname=reply.nickname;
	    this.mobile=reply.mobile;
	    this.unreadmessagenum=reply.unreadmessagenum+1;//加1表示这个新的reply多一条未读消息
	}
	private Reply(Parcel parcel){
		readFromParcel(parcel);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of ints and strings must match readFromParcel, with unreadmessagenum last.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userid);
		dest.writeInt(reqid);
		dest.writeString(time);
		dest.writeString(description);
		dest.writeString(imgurl);
		dest.writeString(nickname);
		dest.writeString(mobile);
		dest.writeInt(unreadmessagenum);
	}

	public void readFromParcel(Parcel parcel){
		this.id=parcel.readInt();
		this.userid=parcel.readInt();
		this.reqid=parcel.readInt();
		this.time=parcel.readString();
		this.description=parcel.readString();
		this.imgurl=parcel.readString();
		this.nickname=parcel.readString();
		this.mobile=parcel.readString();
		this.unreadmessagenum=parcel.readInt();
	}
	
	public static final Parcelable.Creator<Reply> CREATOR = 
    		new Creator<Reply>() {
    	
    	@Override
    	public Reply[] newArray(int size) {
    		return new Reply[size];
    	}
    	
    	@Override
    	public Reply createFromParcel(Parcel source) {
    		return new Reply(source);
    	}
    };
}
