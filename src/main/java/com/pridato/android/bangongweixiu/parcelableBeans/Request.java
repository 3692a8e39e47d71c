/*
 * Holds a help request (text fields, owner, location, expiry and finish flags, display data and an
 * unread message count) and moves it across a Parcel. The two public constructors differ only in
 * whether the unread count starts at 0 or is given, and setUnReadMsgNum changes it later.
 * writeToParcel and readFromParcel share one layout in which the boolean isExpired travels as an
 * int. CREATOR rebuilds instances through the private constructor.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 帮助请求
 */
public class Request implements  Parcelable{
    public int id;
    public String name;
    public String pay;
    public String time;
    public String exptime;
    public String description;
    public String timefinish;
    public int userid;
    public double latitude;
    public double longitude;
    /**
     * Set by the caller; nothing here derives it from exptime or timeleft.
     */
    public boolean isExpired;
    public int finishState;

    public String imgurl;
    public String nickname;
    public double distance;
    public int timeleft;
    public int status;

    /**
     * Unread message count; 0 from the seventeen-argument constructor, set directly by the other
     * constructor or by setUnReadMsgNum.
     */
    public int unreadmessagenum;

    /**
     * Same as the next constructor with the unread count fixed at 0.
     */
    public Request(int id, String name, String pay, String time, String exptime, String description,
                   int userid, double latitude, double longitude, boolean isExpired, int finishState, String timefinish, String imgurl,String nickname,double distance,int timeleft,int status) {
        this.id = id;
        this.name = name;
        this.pay = pay;
        this.time = time;
        this.exptime = exptime;
        this.description = description;
        this.userid = userid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isExpired = isExpired;
        this.finishState = finishState;
        this.timefinish = timefinish;
        this.imgurl = imgurl;
        this.nickname = nickname;
        this.distance = distance;
        this.timeleft = timeleft;
        this.status = status;
        this.unreadmessagenum = 0;
    }

    public Request(int id, String name, String pay, String time, String exptime, String description,
                   int userid, double latitude, double longitude, boolean isExpired, int finishState,String timefinish, String imgurl,String nickname,double distance,int timeleft,int status,int unreadmsgnum) {
        this.id = id;
        this.name = name;
        this.pay = pay;
        this.time = time;
        this.exptime = exptime;
        this.description = description;
        this.userid = userid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isExpired = isExpired;
        this.finishState = finishState;
        this.timefinish = timefinish;
        this.imgurl = imgurl;
        this.nickname = nickname;
        this.distance = distance;
        this.timeleft = timeleft;
        this.status = status;
        this.unreadmessagenum = unreadmsgnum;
    }

    private Request(Parcel in){
        readFromParcel(in);
    }

    /**
     * Replaces the unread count outright instead of adding to it, so calling it with 3 twice
     * leaves 3.
     */
    public void setUnReadMsgNum(int n){
        this.unreadmessagenum = n;
    }

    /**
     * Must match writeToParcel exactly: eighteen values from id to unreadmessagenum, with
     * isExpired as an int. A mismatch shifts every value read after it.
     */
    public void readFromParcel(Parcel in){
        id = in.readInt();
        name = in.readString();
        pay = in.readString();
        time = in.readString();
        exptime = in.readString();
        description = in.readString();
        userid = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Only an exact 1 reads back as true; writeToParcel emits 1 for true and 0 for false, so a
        // round trip keeps the flag.
        isExpired = in.readInt() == 1;
        finishState = in.readInt();
        timefinish = in.readString();
        imgurl = in.readString();
        nickname = in.readString();
        distance = in.readDouble();
        timeleft = in.readInt();
        status = in.readInt();
        unreadmessagenum = in.readInt();
    }
    
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel parcel) {
            return new Request(parcel);
        }

        @Override
        public Request[] newArray(int i) {
            return new Request[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.pay);
        parcel.writeString(this.time);
        parcel.writeString(this.exptime);
        parcel.writeString(this.description);
        parcel.writeInt(this.userid);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        // Encodes the flag as 1 or 0; readFromParcel turns it back with a comparison to 1, so both
        // sides must keep this mapping.
        parcel.writeInt(this.isExpired ? 1 : 0);
        parcel.writeInt(this.finishState);
        parcel.writeString(this.timefinish);
        parcel.writeString(this.imgurl);
        parcel.writeString(this.nickname);
        parcel.writeDouble(this.distance);
        parcel.writeInt(this.timeleft);
        parcel.writeInt(this.status);
        parcel.writeInt(this.unreadmessagenum);
    }

    @Override
    public String toString(){
        // Lists most fields joined by commas, with isExpired printed as true or false; timefinish,
        // distance, timeleft and unreadmessagenum are left out.
        return "Request:"+id+","+name+","+pay+","+time+","+exptime+","+description+","+userid+","+latitude+","+longitude+","+isExpired+","+finishState+","+imgurl+","+nickname+","+status;
    }
}
