/*
 * Describes one offered service (owner id, name, description, image and thumbnail URLs, an integer
 * distance and a tag) and moves it across a Parcel via CREATOR and readFromParcel.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 提供服务
 */
public class Provide implements Parcelable{
    public int id;
    public int user_id;
    public String name;
    public String description;
    public String imgUrl;
    public String thumbnailUrl;
    /**
     * Stored and parcelled as an int, unlike the double distance used by Profile and Request.
     */
    public int distance;
    public String tag;

    public Provide(int id,int user_id,String name,String description,String imgUrl,String thumbnailUrl,int distance,String tag){
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.description = description;
        this.imgUrl = imgUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.distance = distance;
        this.tag = tag;
    }

    private Provide(Parcel in){
        readFromParcel(in);
    }

    /**
     * Reads int, int, four strings, int, string, the exact sequence writeToParcel writes; both
     * sides must change together.
     */
    public void readFromParcel(Parcel in){
        id = in.readInt();
        user_id = in.readInt();
        name = in.readString();
        description = in.readString();
        imgUrl = in.readString();
        thumbnailUrl = in.readString();
        distance = in.readInt();
        tag = in.readString();
    }

    /**
     * Android calls this to recreate Provide objects from a Parcel through the private
     * constructor.
     */
    public static final Creator<Provide> CREATOR = new Creator<Provide>() {
        @Override
        public Provide createFromParcel(Parcel parcel) {
            return new Provide(parcel);
        }

        @Override
        public Provide[] newArray(int i) {
            return new Provide[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.user_id);
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeString(this.imgUrl);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeInt(this.distance);
        parcel.writeString(this.tag);
    }
}
