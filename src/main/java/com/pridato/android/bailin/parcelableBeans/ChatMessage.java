/*
 * Holds one chat message as public fields and lets Android pass it between components as a
 * Parcelable. Transfer runs writeToParcel, then CREATOR.createFromParcel, which calls the private
 * Parcel constructor; that constructor restores the fields through readFromParcel in the same
 * order. The readed field holds UNREADED or READED, and the two shorter constructors always start
 * it at UNREADED.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {
//	聊天消息的Model
	
	public static final int UNREADED=0;
	public static final int READED=1;
	
	public int id;
	public int userid;
	public int repid;
	public int reqid;
	public String time;
	public String msg;
	public String nickname;
	public int readed;

	/**
	 * Leaves reqid at the int default 0, and a Parcel round trip keeps that 0.
	 */
	public ChatMessage(int id, int userid, int repid, String time, String msg,
			String nickname) {
		super();
		this.id = id;
		this.userid = userid;
		this.repid = repid;
		this.time = time;
		this.msg = msg;
		this.nickname = nickname;
		this.readed = UNREADED;
	}
	public ChatMessage(int id, int userid, int repid, int reqid,String time, String msg,
			String nickname) {
		super();
		this.id = id;
		this.userid = userid;
		this.repid = repid;
		this.reqid=reqid;
		this.time = time;
		this.msg = msg;
		this.nickname = nickname;
		this.readed = UNREADED;
	}
	public ChatMessage(int id, int userid, int repid, int reqid,String time, String msg,
			String nickname, int readed) {
		super();
		this.id = id;
		this.userid = userid;
		this.repid = repid;
		this.reqid=reqid;
		this.time = time;
		this.msg = msg;
		this.nickname = nickname;
		this.readed = readed;
	}
	//Parcelable代码
	private ChatMessage(Parcel parcel){
		readFromParcel(parcel);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract with readFromParcel: four ints, three strings, then
	 * readed. A new field must be added at the same position in both methods, or every later read
	 * shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userid);
		dest.writeInt(repid);
		dest.writeInt(reqid);
		dest.writeString(time);
		dest.writeString(msg);
		dest.writeString(nickname);
		dest.writeInt(this.readed);
	}
	 public void readFromParcel(Parcel parcel){
	    	id= parcel.readInt();
	    	userid=parcel.readInt();
	    	repid=parcel.readInt();
	    	reqid=parcel.readInt();
	    	time=parcel.readString();
	    	msg=parcel.readString();
	    	nickname=parcel.readString();
	    	readed=parcel.readInt();
	 }
	/**
	 * Android finds this static field by name to rebuild instances. newArray only sizes a plain
	 * array.
	 */
	public static final Parcelable.Creator<ChatMessage> CREATOR = 
    		new Creator<ChatMessage>() {
    	
    	@Override
    	public ChatMessage[] newArray(int size) {
    		return new ChatMessage[size];
    	}
    	
    	@Override
    	public ChatMessage createFromParcel(Parcel source) {
    		return new ChatMessage(source);
    	}
    };
    
    /**
     * Omits reqid, nickname and readed, and prints msg before time.
     */
    @Override
    public String toString() {
    	return "ChatMessage: "+id+","+userid+","+repid+","+msg+","+time;
    }
}
