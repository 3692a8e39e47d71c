/*
 * Groups replyId and userid with a headImgUrl, a username and request details (requestName,
 * requestDescription, requetPay, requestTimeLeft, requestFinishState, requestId) for passing
 * between Android components as a Parcelable. Fields are package-private and read through getters.
 * Only the id, userid and headImgUrl have setters, so outside the package the request details are
 * fixed after construction. writeToParcel and readFromParcel move the ten fields in one order, and
 * CREATOR rebuilds instances through the private constructor.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplyInfo implements Parcelable {

    int replyId;
    int userid;
    String headImgUrl;
    String username;
    String requestName;
    String requestDescription;
    /**
     * Kept as text, not a number, and carried through the Parcel with writeString.
     */
    String requetPay;
    int requestTimeLeft;
    int requestFinishState;
    int requestId;

    /**
     * Parameter id goes into replyId and usrid into userid. requestId comes last, after the finish
     * state, matching its position in the Parcel.
     */
    public ReplyInfo(int id, int usrid, String headImgUrl, String username,
            String reqName, String reqDescription, String requestPay,
            int requestTimeLeft, int requestFinishState,int requestId) {
        this.replyId = id;
        this.userid = usrid;
        this.headImgUrl = headImgUrl;
        this.username = username;
        this.requestName = reqName;
        this.requestDescription = reqDescription;
        this.requetPay = requestPay;
        this.requestTimeLeft = requestTimeLeft;
        this.requestFinishState = requestFinishState;
        this.requestId=requestId;
        
    }

    /**
     * Returns replyId; setId writes the same field.
     */
    public int getId() {
        return replyId;
    }

    public void setId(int id) {
        this.replyId = id;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int usrid) {
        this.userid = usrid;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String url) {
        this.headImgUrl = url;
    }

    public String getUsername() {
        return username;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getRequestDescription() {
        return requestDescription;
    }

    public String getRequetPay() {
        return requetPay;
    }

    public int getRequestTimeLeft() {
        return requestTimeLeft;
    }

    public int getRequestFinishState() {
        return requestFinishState;
    }
    public int getRequestId() {
        return requestId;
    }

    private ReplyInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two ints, five strings, then three ints. readFromParcel reads the same sequence, so a
     * field added here must be added at the same place there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(replyId);
        dest.writeInt(userid);
        dest.writeString(headImgUrl);
        dest.writeString(username);
        dest.writeString(requestName);
        dest.writeString(requestDescription);
        dest.writeString(requetPay);
        dest.writeInt(requestTimeLeft);
        dest.writeInt(requestFinishState);
        dest.writeInt(requestId);
    }

    public void readFromParcel(Parcel parcel) {
        replyId = parcel.readInt();
        userid = parcel.readInt();
        headImgUrl = parcel.readString();
        username=parcel.readString();
        requestName = parcel.readString();
        requestDescription = parcel.readString();
        requetPay = parcel.readString();
        requestTimeLeft = parcel.readInt();
        requestFinishState= parcel.readInt();
        requestId=parcel.readInt();
    }

    public static final Parcelable.Creator<ReplyInfo> CREATOR = new Creator<ReplyInfo>() {

        @Override
        public ReplyInfo[] newArray(int size) {
            return new ReplyInfo[size];
        }

        @Override
        public ReplyInfo createFromParcel(Parcel source) {
            return new ReplyInfo(source);
        }
    };
}
