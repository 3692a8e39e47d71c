/*
 * Holds one reply to a help request together with an unread message count, and passes it through a
 * Parcel. Two constructors differ only in whether the unread count is given or starts at 0. The
 * copy constructor duplicates another Reply while adding one to its count. The Parcel path
 * rebuilds the nine parcelled fields in writeToParcel order.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 帮助信息
 */
public class Reply implements Parcelable{
	public String reqName;
    public int id;
    public int userid;
    public int reqid;

    public String time;
    public String description;
    public String imgurl;
    public String nickname;
    public String mobile;

    public int unreadmessagenum;

    /**
     * Starts the unread count at 0.
     */
    public Reply(int id, int userid,int reqid,String time, String description,String imgurl,String nickname,String mobile) {
        this.id = id;
        this.userid = userid;
        this.reqid = reqid;
        this.time = time;
        this.description = description;
        this.imgurl = imgurl;
        this.nickname = nickname;
        this.mobile = mobile;
        this.unreadmessagenum = 0;
    }

    public Reply(int id, int userid,int reqid,String time, String description,String imgurl,String nickname,String mobile, int unreadmsgnum) {
        this.id = id;
        this.userid = userid;
        this.reqid = reqid;
        this.time = time;
        this.description = description;
        this.imgurl = imgurl;
        this.nickname = nickname;
        this.mobile = mobile;
        this.unreadmessagenum = unreadmsgnum;
    }

    /**
     * Copies the fields of other but sets the unread count one higher, so a reply with 2 unread
     * yields a copy with 3; other itself is left unchanged.
     */
    public Reply(Reply other){
        this.id = other.id;
        this.userid = other.userid;
        this.reqid = other.reqid;
        this.time = other.time;
        this.description = other.description;
        this.imgurl = other.imgurl;
        this.nickname = other.nickname;
        this.mobile = other.mobile;
        this.unreadmessagenum = other.unreadmessagenum + 1;
    }

    private Reply(Parcel in){
        readFromParcel(in);
    }

    /**
     * Reads three ints, five strings, then the unread count, in step with writeToParcel.
     */
    public void readFromParcel(Parcel in){
        id = in.readInt();
        userid = in.readInt();
        reqid = in.readInt();
        time = in.readString();
        description = in.readString();
        imgurl = in.readString();
        nickname = in.readString();
        mobile = in.readString();
        unreadmessagenum = in.readInt();
    }

    /**
     * Used by Android to recreate Reply objects from a Parcel through readFromParcel.
     */
    public static final Creator<Reply> CREATOR = new Creator<Reply>() {
        @Override
        public Reply createFromParcel(Parcel parcel) {
            return new Reply(parcel);
        }

        @Override
        public Reply[] newArray(int i) {
            return new Reply[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.userid);
        parcel.writeInt(this.reqid);
        parcel.writeString(this.time);
        parcel.writeString(this.description);
        parcel.writeString(this.imgurl);
        parcel.writeString(this.nickname);
        parcel.writeString(this.mobile);
        parcel.writeInt(this.unreadmessagenum);
    }
}
