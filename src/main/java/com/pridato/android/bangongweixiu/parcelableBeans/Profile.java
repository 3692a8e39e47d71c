/*
 * Holds a user's profile as public fields and fills it from a JSON string, from an already-parsed
 * JSONObject, or from a Parcel. Both JSON parsers look up keys through the InterfaceParams table
 * by index. Each stops at the first missing or mistyped key, prints the stack trace and returns
 * the partly filled Profile rather than null. writeToParcel and readFromPracel share one fixed
 * value order, so fields set only by callers also survive a round trip.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料
 */
public class Profile implements Parcelable{
    public int id;
    public String username;
    public String password;
    public int type;
    public String name;
    public String email;
    public String mobile;
    public String regDate;
    /* 头像地址 */
    public String imgUrl;
    /* 用户状态 */
    public int status;
    public double rating;
    /**
     * Filled from the JSON key "rateTimes" (index 11), not "rateTime".
     */
    public int rateTime;
    public double loclat;
    public double loclng;
    public String provides;
    public double distance;
 
    public String recentreq;
    /**
     * Starts at 0 for every instance and is changed only by callers or by a parcel read.
     */
    public int newmessagenum = 0;
    
    public  String http;
    public String contactname;

    /* 原始JSONStr */
    public String jsonStr;
    
    /**
     * JSON key names indexed by position; the parsers refer to them by number, so inserting or
     * reordering an entry changes which key each field reads. Index 17, "reqname", feeds recentreq
     * and is used only by parseFromJSONObject.
     */
    private static final String[] InterfaceParams = {
    	/*0*/ "id",
    	/*1*/ "username",
    	/*2*/ "password",
        /*3*/ "type",
    	/*4*/ "name",
    	/*5*/ "email",
    	/*6*/ "mobile",
    	/*7*/ "regDate",
    	/*8*/ "imgUrl",		
    	/*9*/ "status",		
        /*10*/ "rating",
        /*11*/ "rateTimes",
        /*12*/ "loclat",
        /*13*/ "loclng",
        /*14*/ "distance",
        /*15*/ "provides",
        /*16*/ "http"	,
        /*17*/ "reqname" 
    };

    /**
     * Leaves every field at its default (0, 0.0 or null) for the parsers or callers to fill.
     */
    public Profile(){

    }

    private Profile(Parcel parcel){
        readFromPracel(parcel);
    }

    /**
     * Mirror of writeToParcel: twenty-one values in the same order. These include jsonStr,
     * contactname and newmessagenum, which neither JSON parser sets.
     */
    public void readFromPracel(Parcel parcel){
        this.id = parcel.readInt();
        this.username = parcel.readString();
        this.password = parcel.readString();
        this.type = parcel.readInt();
        this.name = parcel.readString();
        this.email = parcel.readString();
        this.mobile = parcel.readString();
        this.regDate = parcel.readString();
        this.imgUrl = parcel.readString();
        this.status = parcel.readInt();
        this.rating = parcel.readDouble();
        this.rateTime = parcel.readInt();
        this.loclat = parcel.readDouble();
        this.loclng = parcel.readDouble();
        this.distance = parcel.readDouble();
        this.provides = parcel.readString();
        this.http = parcel.readString();
        this.recentreq = parcel.readString();
        this.jsonStr = parcel.readString();
        this.contactname =parcel.readString();
        this.newmessagenum = parcel.readInt();
    }

    /**
     * Rebuilds a Profile through the private Parcel constructor, which delegates to
     * readFromPracel.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel parcel) {
            return new Profile(parcel);
        }

        @Override
        public Profile[] newArray(int i) {
            return new Profile[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.username);
        parcel.writeString(this.password);
        parcel.writeInt(this.type);
        parcel.writeString(this.name);
        parcel.writeString(this.email);
        parcel.writeString(this.mobile);
        parcel.writeString(this.regDate);
        parcel.writeString(this.imgUrl);
        parcel.writeInt(this.status);
        parcel.writeDouble(this.rating);
        parcel.writeInt(this.rateTime);
        parcel.writeDouble(this.loclat);
        parcel.writeDouble(this.loclng);
        parcel.writeDouble(this.distance);
        parcel.writeString(this.provides);
        parcel.writeString(this.http);
        parcel.writeString(this.recentreq);
        parcel.writeString(this.jsonStr);
        parcel.writeString(this.contactname);
        parcel.writeInt(this.newmessagenum);
    }

    /**
     * 从JSON字符串中解析出用户信息
     */
    public static Profile parseFromJSONStr(String jsonStr){
    	Profile  user = new Profile();
        // Stored before parsing, so the raw text is kept even when parsing fails part way.
        user.jsonStr = jsonStr;
        
        try {
			// A malformed string throws here, before any field is set, leaving only jsonStr
			// filled.
			JSONObject obj = new JSONObject(jsonStr);
			
			// Fields are read in key-table order; the first getter that finds its key missing or
			// not convertible jumps to the catch, so every later field keeps its default. For
			// example, a missing "status" leaves rating through http at 0, 0.0 or null. recentreq
			// is never read here.
			user.id = obj.getInt	( InterfaceParams[0]);
			user.username = obj.getString	( InterfaceParams[1]);
			user.password = obj.getString	( InterfaceParams[2]);
			user.type = obj.getInt	( InterfaceParams[3]);
			user.name = obj.getString		( InterfaceParams[4]);
            user.email = obj.getString	( InterfaceParams[5]);
            user.mobile = obj.getString	( InterfaceParams[6]);
            user.regDate = obj.getString	( InterfaceParams[7]);
            user.imgUrl = obj.getString	( InterfaceParams[8]);
            user.status = obj.getInt	( InterfaceParams[9]);
            user.rating = obj.getDouble  (InterfaceParams[10]);
            user.rateTime = obj.getInt     	(InterfaceParams[11]);
            user.loclat =  obj.getDouble 	(InterfaceParams[12]);
            user.loclng = obj.getDouble  	(InterfaceParams[13]);
            user.distance = obj.getDouble     	(InterfaceParams[14]);
            user.provides = obj.getString  (InterfaceParams[15]);
            user.http = obj.getString  (InterfaceParams[16]);
            

		} catch (JSONException e) {
			// The exception is only printed; the caller gets the partly filled object and cannot
			// tell that parsing stopped.
			e.printStackTrace();
		}
        return  user;
    }

    /**
     * 从JSONObject中解析出用户信息
     * @param obj JSON对象
     * @return 用户信息
     */
    public static Profile parseFromJSONObject(JSONObject obj){
    	Profile user = new Profile();
        // Set to null explicitly, so a profile from this parser carries no raw text.
        user.jsonStr = null;
        try {
            // Reads in a different order from parseFromJSONStr: id, mobile, name, email, imgUrl,
            // status and location come first. A missing "username" therefore leaves id through
            // provides set, while username, password, type, regDate, rating, rateTime, distance
            // and http keep their defaults.
            user.id = obj.getInt(InterfaceParams[0]);
            user.mobile = obj.getString(InterfaceParams[6]);
            user.name = obj.getString(InterfaceParams[4]);
            user.email = obj.getString(InterfaceParams[5]);
            user.imgUrl = obj.getString(InterfaceParams[8]);
            user.status = obj.getInt(InterfaceParams[9]);
            user.loclat = obj.getDouble(InterfaceParams[12]);
            user.loclng = obj.getDouble(InterfaceParams[13]);
            // A user without a recent request may come without "reqname": recentreq then stays
            // null, and provides and the fields after it are still read.
            user.recentreq = obj.optString(InterfaceParams[17], null);
            user.provides= obj.getString(InterfaceParams[15]);
            user.username = obj.getString	( InterfaceParams[1]);
            user.password = obj.getString	( InterfaceParams[2]);
            user.type = obj.getInt	( InterfaceParams[3]);
            user.regDate = obj.getString	( InterfaceParams[7]);
            user.rating = obj.getDouble  (InterfaceParams[10]);
            user.rateTime = obj.getInt     	(InterfaceParams[11]);
            user.distance = obj.getDouble     	(InterfaceParams[14]);
            user.http = obj.getString  (InterfaceParams[16]);
            
    		

		} catch (JSONException e) {
			// As in the string parser, failure is printed and the partial profile is returned.
			e.printStackTrace();
        }
        return  user;
    }
}
