/*
 * Bundles three int codes (commondType, result, reason) and a message string as a Parcelable.
 * writeToParcel flattens them, and CREATOR rebuilds them through the private constructor and
 * readFromParcel.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandResult implements Parcelable {
    public int result;
    public int reason;
    public String message;
    
    public int commondType;

    public CommandResult(int commondType, int result, int reason, String msg) {
        super();
        this.commondType = commondType;
        this.result = result;
        this.reason = reason;
        this.message=msg;
        
    }

    private CommandResult(Parcel parcel){
        readFromParcel(parcel);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes commondType first, following the constructor's parameter order rather than the field
     * declaration order. readFromParcel reads back in exactly this order, so the two methods must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commondType);
        dest.writeInt(result);
        dest.writeInt(reason);
        dest.writeString(message);
    }
    
    public void readFromParcel(Parcel parcel){
        commondType=parcel.readInt();
        result=parcel.readInt();
        reason=parcel.readInt();
        message=parcel.readString();
    }
    /**
     * Android looks up this static field by name to rebuild instances. createFromParcel goes
     * through readFromParcel.
     */
    public static final Parcelable.Creator<CommandResult> CREATOR = 
            new Creator<CommandResult>() {
        
        @Override
        public CommandResult[] newArray(int size) {
            return new CommandResult[size];
        }
        
        @Override
        public CommandResult createFromParcel(Parcel source) {
            return new CommandResult(source);
        }
    };
}
