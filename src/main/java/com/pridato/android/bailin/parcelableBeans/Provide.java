/*
 * Holds one record with an owner id, a name, a description, full and thumbnail image URLs, an
 * integer distance and a tag, and moves it between Android components as a Parcelable.
 * writeToParcel flattens the fields in declaration order. CREATOR's createFromParcel calls the
 * private constructor, which fills them back through readFromParcel in that same order.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

public class Provide implements Parcelable {
    public int id;
    public int user_id;
    public String name;
    public String description;
    public String imgUrl;
    public String thumbnailUrl; //压缩后的图片的URL
    /**
     * Stored as an int, unlike the double distance in Profile and Request, so it is written and
     * read with writeInt and readInt.
     */
    public int distance;
    public String tag;

    
    public Provide(int id, int user_id, String name, String description,
            String imgUrl, String thumbnailUrl, int distance, String tag) {
        super();
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.description = description;
        this.imgUrl = imgUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.distance = distance;
        this.tag = tag;
    }
    
    private Provide(Parcel parcel){
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two ints, four strings, an int and a string. readFromParcel must match this sequence
     * exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.imgUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeInt(this.distance);
        dest.writeString(this.tag);
    }
    
    public void readFromParcel(Parcel parcel){
        this.id=parcel.readInt();
        this.user_id=parcel.readInt();
        this.name=parcel.readString();
        this.description=parcel.readString();
        this.imgUrl=parcel.readString();
        this.thumbnailUrl=parcel.readString();
        this.distance=parcel.readInt();
        this.tag=parcel.readString();
    }
    
    public static final Parcelable.Creator<Provide> CREATOR = 
            new Creator<Provide>() {
        
        @Override
        public Provide[] newArray(int size) {
            return new Provide[size];
        }
        
        @Override
        public Provide createFromParcel(Parcel source) {
            return new Provide(source);
        }
    };
}
