/*
 * Bundles a reply with details of the request it belongs to (image and user name, request name,
 * description, pay text, time left, finish state and request id) for Parcel transfer. Fields are
 * package-private and read through getters. Only replyId, userid and headImgUrl have setters, so
 * the other values are fixed once constructed or unparcelled.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplyInfo implements Parcelable {

	int replyId;
	int userid;
	String headImgUrl;
	String username;
	String requestName;
	String requestDescription;
	String requetPay;
	int requestTimeLeft;
	int requestFinishState;
	int requestId;
		
	/**
	 * The first argument becomes replyId, which getId and setId expose; requestId is a separate
	 * value given last.
	 */
	public ReplyInfo(int id, int usrid, String headImgUrl, String username, String reqName, String reqDescription, String requestPay,
			int requestTimeLeft,  int requestFinishState,  int requestId) {
		this.replyId = id;
		this.userid = usrid;
		this.headImgUrl = headImgUrl;
		this.username = username;
		this.requestName = reqName;
		this.requestDescription = reqDescription;
		this.requetPay = requestPay;
		this.requestTimeLeft = requestTimeLeft;		
		this.requestFinishState = requestFinishState;
		this.requestId = requestId;
	}
	
	/**
	 * Returns replyId, not requestId.
	 */
	public int getId() {
		return replyId;
	}

	public void setId(int replyId) {
		this.replyId = replyId;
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
	

	private ReplyInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads two ints, five strings and three ints, matching the order of writeToParcel; the pay
	 * text travels as a string, not a number.
	 */
	public void readFromParcel(Parcel in) {
		replyId			= in.readInt();
		userid 			= in.readInt();
		headImgUrl 		= in.readString();
		username 		= in.readString();
		requestName 	= in.readString();
		requestDescription 		= in.readString();
		requetPay 		= in.readString();
		requestTimeLeft = in.readInt();
		requestFinishState = in.readInt();
		requestId 		= in.readInt();		
	}

	/**
	 * Android calls this CREATOR to rebuild ReplyInfo objects, going through the private
	 * constructor into readFromParcel.
	 */
	public static final Creator<ReplyInfo> CREATOR = new Creator<ReplyInfo>() {
		@Override
		public ReplyInfo createFromParcel(Parcel parcel) {
			return new ReplyInfo(parcel);
		}

		@Override
		public ReplyInfo[] newArray(int i) {
			return new ReplyInfo[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(this.replyId);
		parcel.writeInt(this.userid);
		parcel.writeString(this.headImgUrl);
		parcel.writeString(this.username);
		parcel.writeString(this.requestName);
		parcel.writeString(this.requestDescription);
		parcel.writeString(this.requetPay);
		parcel.writeInt(this.requestTimeLeft);
		parcel.writeInt(this.requestFinishState);		
		parcel.writeInt(this.requestId);

	}
}
