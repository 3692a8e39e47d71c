/*
 * Bundles a reason code, a message and two ids (repid, msgid) as a Parcelable. CREATOR rebuilds it
 * through the private constructor, which delegates to readFromParcel.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class CommitResult implements Parcelable {
    public int reason;
    public String msg;
    public int msgid;
    public int repid;

    public CommitResult(int reason, String msg, int repid, int msgid) {
        super();
        this.reason = reason;
        this.msg = msg;
        this.repid = repid;
        this.msgid = msgid;
    }
    
    private CommitResult(Parcel parcel){
        readFromParcel(parcel);
    }
    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel order is reason, msg, repid, msgid, which is the constructor's parameter order and
     * not the field declaration order. readFromParcel must mirror it, or repid and msgid would
     * swap.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason);
        dest.writeString(msg);
        dest.writeInt(repid);
        dest.writeInt(msgid);
        
    }
    
    public void readFromParcel(Parcel parcel) {
        reason=parcel.readInt();
        msg=parcel.readString();
        repid=parcel.readInt();
        msgid=parcel.readInt();
        
    }
    public static final Parcelable.Creator<CommitResult> CREATOR = 
            new Creator<CommitResult>() {
        
        @Override
        public CommitResult[] newArray(int size) {
            return new CommitResult[size];
        }
        
        @Override
        public CommitResult createFromParcel(Parcel source) {
            return new CommitResult(source);
        }
    };
}
