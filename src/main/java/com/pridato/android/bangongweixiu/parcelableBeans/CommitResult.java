/*
 * Carries the result of a commit (a reason code, a message, a repid and a msgid) across a Parcel,
 * rebuilt through CREATOR and readFromParcel.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class CommitResult implements Parcelable{

    public int reason;
    public String msg;
    public int repid;
    public int msgid;

    /**
     * Parameters follow the same order as the parcel layout.
     */
    public CommitResult(int re, String msg, int repid, int msgid) {
        this.reason = re;
        this.msg = msg;
        this.repid = repid;
        this.msgid = msgid;
    }

    private CommitResult(Parcel in){
        readFromParcel(in);
    }

    /**
     * Order is int, string, int, int, mirroring writeToParcel; swapping msg with an int on one
     * side only would misread every following value.
     */
    public void readFromParcel(Parcel in){
        reason = in.readInt();
        msg = in.readString();
        repid = in.readInt();
        msgid = in.readInt();
    }

    public static final Creator<CommitResult> CREATOR = new Creator<CommitResult>() {
        @Override
        public CommitResult createFromParcel(Parcel parcel) {
            return new CommitResult(parcel);
        }

        @Override
        public CommitResult[] newArray(int i) {
            return new CommitResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.reason);
        parcel.writeString(this.msg);
        parcel.writeInt(this.repid);
        parcel.writeInt(this.msgid);
    }
}
