/*
 * Holds one chat message as plain public fields and moves it between Android components through a
 * Parcel. The three public constructors differ only in whether reqid and the read state are
 * supplied. The private Parcel constructor and CREATOR rebuild an instance by calling
 * readFromParcel, which must consume values in the order writeToParcel produced them.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息
 */
public class ChatMessage implements Parcelable{
    //消息未读
    public static final int UNREADED = 0;
    //消息已读
    public static final int READED = 1;

    public int id;
    public int userid;
    public int repid;
    public int reqid;

    public String time;
    public String msg;

    /**
     * Read state, normally UNREADED or READED; the eight-argument constructor stores its isread
     * argument unchecked, so other ints can appear here.
     */
    public int readed;

    public String nickname;

    /**
     * Leaves reqid at 0 and marks the message UNREADED, so a message built here parcels with reqid
     * 0.
     */
    public ChatMessage(int id, int userid,int repid,String time, String msg,String nickname) {
        this.id = id;
        this.userid = userid;
        this.repid = repid;
        this.time = time;
        this.msg = msg;
        this.nickname = nickname;
        this.readed = UNREADED;
    }

    public ChatMessage(int id, int userid,int repid,int reqid,String time, String msg,String nickname) {
        this.id = id;
        this.userid = userid;
        this.repid = repid;
        this.reqid = reqid;
        this.time = time;
        this.msg = msg;
        this.nickname = nickname;
        this.readed = UNREADED;
    }

    /**
     * The only constructor that takes the read state from the caller, for example 1 (READED) for a
     * message already seen.
     */
    public ChatMessage(int id, int userid,int repid,int reqid,String time, String msg,String nickname,int isread) {
        this.id = id;
        this.userid = userid;
        this.repid = repid;
        this.reqid = reqid;
        this.time = time;
        this.msg = msg;
        this.nickname = nickname;
        this.readed = isread;
    }
    private ChatMessage(Parcel in){
        readFromParcel(in);
    }

    /**
     * Reads in the same order writeToParcel writes: id, userid, repid, reqid, time, msg,
     * nickname, readed. A field added to one side must go to the same position on the other, or
     * every later value is misread.
     */
    public void readFromParcel(Parcel in){
        id = in.readInt();
        userid = in.readInt();
        repid = in.readInt();
        reqid = in.readInt();
        time = in.readString();
        msg = in.readString();
        nickname = in.readString();
        readed = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild ChatMessage objects; createFromParcel goes
     * through the private constructor into readFromParcel.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel parcel) {
            return new ChatMessage(parcel);
        }

        @Override
        public ChatMessage[] newArray(int i) {
            return new ChatMessage[i];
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
        parcel.writeInt(this.repid);
        parcel.writeInt(this.reqid);
        parcel.writeString(this.time);
        parcel.writeString(this.msg);
        parcel.writeString(this.nickname);
        parcel.writeInt(this.readed);
    }

    @Override
    public String toString(){
        // Prints id, userid, repid, msg and time in that order; reqid, nickname and readed are
        // left out.
        return "ChatMessage: "+id+","+userid+","+repid+","+msg+","+time;
    }
}
