/*
 * Holds a uuid, major and minor triple for advertising and carries it across processes through
 * Android's Parcel mechanism; writeToParcel and the Parcel constructor, which is reached through
 * CREATOR, must handle the fields in the same order.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 *  广播数据
 */
public class BRTAdvertiseData implements Parcelable{

    public String uuid;

    public int major;

    public int minor;


    /**
     * 构造器
     *
     * @param uuid 广播的UUID
     * @param major 广播的major
     * @param minor 广播的minor
     */
    public BRTAdvertiseData(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The write order is uuid, then major, then minor, and the Parcel constructor reads back
        // in exactly this order, so reordering only one side scrambles the values.
        parcel.writeString(this.uuid);
        parcel.writeInt(this.major);
        parcel.writeInt(this.minor);
    }

    public BRTAdvertiseData(Parcel in) {
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
    }

    public static final Creator<BRTAdvertiseData> CREATOR = new Creator<BRTAdvertiseData>() {

        @Override
        public BRTAdvertiseData createFromParcel(Parcel parcel) {
            return new BRTAdvertiseData(parcel);
        }

        @Override
        public BRTAdvertiseData[] newArray(int i) {
            return new BRTAdvertiseData[i];
        }
    };

}
