/*
 * Carries the outcome of a command (its type, result code, reason code and message text) across a
 * Parcel, rebuilt through CREATOR and readFromParcel.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandResult implements Parcelable{

    public int result;
    public int reason;
    public String message;
    public int commondType;

    /**
     * Arguments arrive as type, result, reason, message, the same order writeToParcel writes them,
     * which differs from the field declaration order above.
     */
    public CommandResult(int ct, int res, int rea, String msg) {
        commondType = ct;
        result = res;
        reason = rea;
        message = msg;
    }

    private CommandResult(Parcel in){
        readFromParcel(in);
    }

    /**
     * Reads three ints then one string; must stay in step with writeToParcel or the message string
     * is read from the wrong position.
     */
    public void readFromParcel(Parcel in){
        commondType = in.readInt();
        result = in.readInt();
        reason = in.readInt();
        message = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel via the private constructor.
     */
    public static final Creator<CommandResult> CREATOR = new Creator<CommandResult>() {
        @Override
        public CommandResult createFromParcel(Parcel parcel) {
            return new CommandResult(parcel);
        }

        @Override
        public CommandResult[] newArray(int i) {
            return new CommandResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.commondType);
        parcel.writeInt(this.result);
        parcel.writeInt(this.reason);
        parcel.writeString(this.message);
    }
}
