/*
 * Holds one request with its text fields, location, expiry flag and finish state, an imgurl and
 * nickname, distance, time left, status and an unread-message counter, and passes it between
 * Android components as a Parcelable. The two public constructors differ only in the counter: the
 * shorter one starts it at 0 and the longer one takes it as a parameter. setUnReadMsgNum changes
 * the counter later. writeToParcel encodes the boolean isExpired as an int, and readFromParcel
 * decodes all eighteen fields in the same order before CREATOR returns the rebuilt object.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class Request  implements Parcelable{

    public int id;
    public String name;
    public String pay;
    public String time;
    /**
     * exptime and timefinish are kept as strings and never parsed here. isExpired is stored
     * separately and is not derived from exptime.
     */
    public String exptime;
    public String description;
    public int userid;
    public double latitude;
    public double longitude;
    public boolean isExpired;
    public int finishState;
    public String timefinish;
    public int status;
    
    public String imgurl; //联系人头像URL
    public String nickname;
    
    public double distance;
    
    public int timeleft;
    public int unreadmessagenum;


    /**
     * Leaves unreadmessagenum at 0; use the longer overload or setUnReadMsgNum for any other
     * count.
     */
    public Request(int id, String name, String pay, String time,
            String exptime, String description, int userid, double latitude,
            double longitude, boolean isExpired, int finishState,
            String timefinish, String imgurl, String nickname,double distance,int timeleft,int status) {
        super();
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
        this.distance=distance;
        this.timeleft=timeleft;
        this.status=status;
        
        unreadmessagenum=0;
    }
    
    public Request(int id, String name, String pay, String time,
            String exptime, String description, int userid, double latitude,
            double longitude, boolean isExpired, int finishState,
            String timefinish, String imgurl, String nickname,double distance,int timeleft,int status,int unreadmsgnum) {
        super();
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
        this.distance=distance;
        this.timeleft=timeleft;
        this.status=status;
        
        this.unreadmessagenum=unreadmsgnum;
    }



	private Request(Parcel source) {
        readFromParcel(source);
    }
    
    /**
     * Overwrites the counter outright rather than adding to it.
     */
    public void setUnReadMsgNum(int num){
    	this.unreadmessagenum=num;
    }
    
    /////Code for parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
        // readFromParcel expects the order written here, including distance as a double between
        // nickname and timeleft. Moving one write shifts every later read.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(pay);
        dest.writeString(time);
        dest.writeString(exptime);
        dest.writeString(description);
        dest.writeInt(userid);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(isExpired?1:0);//没有直接写入boolean的
        dest.writeInt(finishState);
        dest.writeString(timefinish);
        dest.writeString(imgurl);
        dest.writeString(nickname);
        dest.writeDouble(distance);
        dest.writeInt(timeleft);
        dest.writeInt(status);
        dest.writeInt(unreadmessagenum);
        
    }
    public void readFromParcel(Parcel parcel){
        this.id=parcel.readInt();
        name=parcel.readString();
        pay=parcel.readString();
        time=parcel.readString();
        exptime=parcel.readString();
        description=parcel.readString();
        userid=parcel.readInt();
        latitude=parcel.readDouble();
        longitude=parcel.readDouble();
        // Only the value 1 counts as true, so a stored 1 round-trips to true and 0 or any other
        // int gives false.
        isExpired=parcel.readInt()==1?true:false;
        finishState=parcel.readInt();
        timefinish=parcel.readString();
        imgurl=parcel.readString();
        nickname=parcel.readString();
        distance=parcel.readDouble();
        timeleft=parcel.readInt();
        status=parcel.readInt();
        unreadmessagenum=parcel.readInt();
    }
    /**
     * Android locates this static field by name. createFromParcel runs the private constructor,
     * which reads through readFromParcel, and newArray sizes a plain array.
     */
    public static final Parcelable.Creator<Request> CREATOR = 
            new Creator<Request>() {
        
        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
        
        @Override
        public Request createFromParcel(Parcel source) {
            return new Request(source);
        }
    };
    /**
     * Leaves out timefinish, distance, timeleft and unreadmessagenum.
     */
    @Override
    public String toString() {
        return "Request:"+id+","+name+","+pay+","+time+","+exptime+","+description+","+userid+","+latitude+","+longitude+","+isExpired+","+finishState+","+imgurl+","+nickname+","+status;
    }

}
