/*
 * A provider record with a name, phone number, position, head image URL and flags, passed between
 * components as a Parcelable. CmdService.getProviers returns lists of it. The constructor takes
 * the number as mobile and stores it in phoneNumber.
 */
package com.pridato.android.bangongweixiu.parcelableBeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商家（服务提供者）
 */
public class Provider implements Parcelable{
    public String name;
    /**
     * The provider's mobile number; ChooseProvider sends it with the request.
     */
    public String phoneNumber;
    public double latitude;
    public double longitude;
    public String headImg;
    /**
     * User status bits; 0x40 is the authorized badge.
     */
    public int status;
    /**
     * 1 = chosen in ChooseProvider.
     */
    public int choosed;

    public Provider(String name,String mobile,double latitude,double longitude,String headImg,int status,int choosed){
        this.name = name;
        this.phoneNumber = mobile;
        this.latitude = latitude;
        this.longitude = longitude;
        this.headImg = headImg;
        this.status = status;
        this.choosed = choosed;
    }

    /**
     * Used only by CREATOR; the fields are filled from the parcel in readFromParcel's order.
     */
    private Provider(Parcel in){
        readFromParcel(in);
    }

    /**
     * Same order as writeToParcel: name, phoneNumber, latitude, longitude, headImg, status,
     * choosed.
     */
    public void readFromParcel(Parcel in){
        name = in.readString();
        phoneNumber = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        headImg = in.readString();
        status = in.readInt();
        choosed = in.readInt();
    }

    /**
     * Lets a Parcel, and so Intent extras, recreate Provider objects and arrays.
     */
    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel parcel) {
            return new Provider(parcel);
        }

        @Override
        public Provider[] newArray(int i) {
            return new Provider[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the seven fields in the order readFromParcel expects; adding a field means changing
     * both methods the same way.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeString(this.phoneNumber);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeString(this.headImg);
        parcel.writeInt(this.status);
        parcel.writeInt(this.choosed);
    }
}
