/*
 * Label travels between components as a Parcel: writeToParcel writes tag then weight, and the
 * private constructor used by CREATOR reads them back in that order, which both must keep.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 热门标签 with its weight, from getHotLabels.php.
 */
public class Label implements Parcelable {
    public String tag;
    public int weight;

    public Label(String tag, int weight) {
        super();
        this.tag = tag;
        this.weight = weight;
    }

    /**
     * Reads fields in write order; a change to either side must be made to both.
     */
    private Label(Parcel parcel){
        this.tag=parcel.readString();
        this.weight=parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tag);
        dest.writeInt(this.weight);
    }

    public static final Parcelable.Creator<Label> CREATOR = 
            new Creator<Label>() {

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }

        @Override
        public Label createFromParcel(Parcel source) {
            return new Label(source);
        }
    };
}
