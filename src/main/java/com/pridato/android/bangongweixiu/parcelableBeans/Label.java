/*
 * A name and an integer weight that can travel through a Parcel; CREATOR rebuilds each one with
 * the private constructor.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 热门标签
 */
public class Label implements Parcelable{
    public String name;
    public int weight;

    public Label(String name,int weight){
        this.name = name;
        this.weight = weight;
    }

    private Label(Parcel in){
        readFromParcel(in);
    }

    /**
     * Must read in the same order writeToParcel writes, string then int, so any change has to be
     * made on both sides.
     */
    public void readFromParcel(Parcel in){
        name = in.readString();
        weight = in.readInt();
    }

    public static final Creator<Label> CREATOR = new Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel parcel) {
            return new Label(parcel);
        }

        @Override
        public Label[] newArray(int i) {
            return new Label[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeInt(this.weight);
    }
}
