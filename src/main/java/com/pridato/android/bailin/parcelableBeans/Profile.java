/*
 * Holds a user profile and builds it either from raw JSON text or from a parsed JSONObject, then
 * passes it between Android components as a Parcelable. Both parsers look up keys through the
 * InterfaceParams table by index and read fields one at a time. On the first missing or mistyped
 * key they print the exception and return the partly filled Profile instead of failing.
 * writeToParcel and readFromPracel move every field in one fixed order, including jsonStr,
 * contactname, recentreq and newmessagenum, which neither parser fills in from JSON keys.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {
    /**
     * Key names are looked up by position through InterfaceParams[n], so inserting a name shifts
     * every later index. For example, index 11 is "rateTimes", read into rateTime, and index 17
     * "reqname" is used only by parseFromJSONObject.
     */
    private static final String[] InterfaceParams = { "id", "username", "password",
            "type", "name", "email", "mobile", "regDate", "imgUrl", "status",
            "rating", "rateTimes", "loclat", "loclng", "distance", "provides",
            "http" ,"reqname" };

    public String username;
    public String password;
    public int type;
    public String email;
    public int id;
    public String mobile;
    public String name;
    public String imgUrl;
    public int status;
    public String regDate;
    public double rating;
    public int rateTime;
    public String recentreq;
    public String provides;
    public double loclng;
    public double loclat;
    public double distance;
    public String http;

    /**
     * Starts at 0 for every new Profile. Neither parser sets it or contactname; only direct
     * assignment or a Parcel does.
     */
    public int newmessagenum = 0;
    public String contactname;
    public String jsonStr;

    public Profile() {
    }

    // ///code for parcelable

    private Profile(Parcel parcel) {
        readFromPracel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The 21 writes here and the reads in readFromPracel must stay in the same order and use the
     * same types. A mismatch shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(regDate);
        dest.writeString(imgUrl);
        dest.writeInt(status);
        dest.writeDouble(rating);
        dest.writeInt(rateTime);
        dest.writeDouble(loclat);
        dest.writeDouble(loclng);
        dest.writeDouble(distance);
        dest.writeString(provides);
        dest.writeString(http);
        dest.writeString(recentreq);
        dest.writeString(jsonStr);
        dest.writeString(contactname);
        dest.writeInt(newmessagenum);
    }

    public void readFromPracel(Parcel parcel) {
        id = parcel.readInt();
        username = parcel.readString();
        password = parcel.readString();
        type = parcel.readInt();
        name = parcel.readString();
        email = parcel.readString();
        mobile = parcel.readString();
        regDate = parcel.readString();
        imgUrl = parcel.readString();
        status = parcel.readInt();
        rating = parcel.readDouble();
        rateTime = parcel.readInt();
        loclat = parcel.readDouble();
        loclng = parcel.readDouble();
        distance = parcel.readDouble();
        provides = parcel.readString();
        http = parcel.readString();
        recentreq = parcel.readString();
        jsonStr = parcel.readString();
        contactname = parcel.readString();
        newmessagenum = parcel.readInt();
    }

    public static final Parcelable.Creator<Profile> CREATOR = new Creator<Profile>() {

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }

        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }
    };

    /**
     * Stores the raw text before parsing, so jsonStr is kept even when the text is not valid JSON
     * and every other field stays at its default.
     */
    public static Profile parseFromJSONStr(String profileJSON) {
        Profile user = new Profile();
        user.jsonStr=profileJSON;
        try {
            JSONObject obj = new JSONObject(profileJSON);
            // Reads follow the table order. If "mobile" is missing, getString throws at index 6,
            // so id, username, password, type, name and email are set and the rest keep their
            // defaults. Index 17 is never read, so recentreq stays null.
            user.id = obj.getInt(InterfaceParams[0]);
            user.username = obj.getString(InterfaceParams[1]);
            user.password = obj.getString(InterfaceParams[2]);
            user.type = obj.getInt(InterfaceParams[3]);
            user.name = obj.getString(InterfaceParams[4]);
            user.email = obj.getString(InterfaceParams[5]);
            user.mobile = obj.getString(InterfaceParams[6]);
            user.regDate = obj.getString(InterfaceParams[7]);
            user.imgUrl = obj.getString(InterfaceParams[8]);
            user.status = obj.getInt(InterfaceParams[9]);
            user.rating = obj.getDouble(InterfaceParams[10]);
            user.rateTime = obj.getInt(InterfaceParams[11]);
            user.loclat = obj.getDouble(InterfaceParams[12]);
            user.loclng = obj.getDouble(InterfaceParams[13]);
            user.distance = obj.getDouble(InterfaceParams[14]);
            user.provides = obj.getString(InterfaceParams[15]);
            user.http = obj.getString(InterfaceParams[16]);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
    /**
     * jsonStr is set to null because no raw text exists here. This parser also reads "reqname"
     * into recentreq, which the string parser does not; it may be missing. Any other missing key
     * stops the reads, so this read order decides which fields survive a partial object.
     */
    public static Profile parseFromJSONObject(JSONObject obj){
        Profile user=new Profile();
        user.jsonStr=null;
        try {
            // A null obj throws NullPointerException here, which the JSONException handler does
            // not catch.
            user.id = obj.getInt(InterfaceParams[0]);
            user.mobile = obj.getString(InterfaceParams[6]);
            user.name = obj.getString(InterfaceParams[4]);
            user.email = obj.getString(InterfaceParams[5]);
            user.imgUrl = obj.getString(InterfaceParams[8]);
            user.status = obj.getInt(InterfaceParams[9]);
            user.loclat = obj.getDouble(InterfaceParams[12]);
            user.loclng = obj.getDouble(InterfaceParams[13]);
            // A user without a recent request may come without "reqname": recentreq then stays
            // null, and the fields after it are still read.
            user.recentreq = obj.optString(InterfaceParams[17], null);
            user.provides = obj.getString(InterfaceParams[15]);
            
            // Account fields are read after provides, so an object that lacks "username" still
            // keeps id, mobile, name, email, imgUrl, status, both coordinates, recentreq and
            // provides.
            user.username = obj.getString(InterfaceParams[1]);
            user.password = obj.getString(InterfaceParams[2]);
            user.type = obj.getInt(InterfaceParams[3]);
            user.regDate = obj.getString(InterfaceParams[7]);
            user.rating = obj.getDouble(InterfaceParams[10]);
            user.rateTime = obj.getInt(InterfaceParams[11]);

            user.distance = obj.getDouble(InterfaceParams[14]);
            user.http = obj.getString(InterfaceParams[16]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
