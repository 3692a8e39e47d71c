/*
 * Provider is passed between components as a Parcel. writeToParcel and readFromParcel handle the
 * seven fields in one order, with strings, doubles and ints interleaved, and the private
 * constructor used by CREATOR simply calls readFromParcel.
 */
package com.pridato.android.bailin.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商家: a provider found near a request, from postGetProviders.php.
 */
public class Provider implements Parcelable {
    public String name;
    public String phoneNumber;
    public double latitude;
    public double longitude;
    public String headImg;
    /**
     * Example: status 0x41 has the certified bit set, since 0x41 & 0x40 is nonzero.
     */
    public int status;      //0x40位为认证商家
    public int choosed;     //1为选中

    public Provider(String name, String phoneNumber, double latitude, double longitude,
            String headImg, int status, int choosed) {
        super();
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.headImg = headImg;
        this.status = status;
        this.choosed = choosed;
    }

    private Provider(Parcel parcel){
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.headImg);
        dest.writeInt(this.status);
        dest.writeInt(this.choosed);
    }

    /**
     * Public, so an existing Provider can be refilled from a Parcel; the reads must follow
     * writeToParcel's order exactly, or later fields get the wrong bytes.
     */
    public void readFromParcel(Parcel parcel){
        this.name=parcel.readString();
        this.phoneNumber=parcel.readString();
        this.latitude=parcel.readDouble();
        this.longitude=parcel.readDouble();
        this.headImg=parcel.readString();
        this.status=parcel.readInt();
        this.choosed=parcel.readInt();
    }

    public static final Parcelable.Creator<Provider> CREATOR = 
            new Creator<Provider>() {

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }

        @Override
        public Provider createFromParcel(Parcel source) {
            return new Provider(source);
        }
    };
}
