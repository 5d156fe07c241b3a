/*
 * Describes what to watch for: a BRTRegion plus flags saying whether entering and leaving that
 * region should be reported. Beacon matching is handed to Utils.isBeaconInRegion with the stored
 * region. The object crosses processes through Parcel, with the region written first and the three
 * flags following as single bytes.
 */
package com.zalvania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 监听
 */

public class BRTMonitor implements Parcelable {

    /**
     * Parcelable跨进程传递
     */
    public static final Creator<BRTMonitor> CREATOR = new Creator<BRTMonitor>() {

        public BRTMonitor createFromParcel(Parcel source) {
            return new BRTMonitor(source);
        }

        public BRTMonitor[] newArray(int size) {
            return new BRTMonitor[size];
        }
    };
    /**
     * 未进入该区域的标记
     */
    public static final int STATE_OUTSIDE = 0;
    /**
     * 进入该区域的标记
     */
    public static final int STATE_INSIDE = 1;

    public final boolean notifyInside;

    public final boolean notifyOutside;

    public final boolean notifyDisplay;

    public final BRTRegion region;

    /**
     * 构造器
     *
     * @param uuid    监听的UUID
     * @param name    监听的name
     * @param major   监听的major
     * @param minor   监听的minor
     * @param inside  是否监听进入
     * @param outside 是否监听离开
     */
    public BRTMonitor(String uuid, String name, Integer major, Integer minor, boolean inside, boolean outside) {
        // The first BRTRegion argument is always the empty string here, while uuid, name, major
        // and minor come straight from the caller; major and minor are boxed Integers, so they can
        // be null.
        this.region = new BRTRegion("", name, uuid, major, minor);
        this.notifyInside = inside;
        this.notifyOutside = outside;
        // Both public constructors fix notifyDisplay to false, so only the Parcel constructor can
        // produce true, from a received byte.
        this.notifyDisplay = false;
    }

    /**
     * 构造器
     *
     * @param region  监听的区域
     * @param inside  是否通知进入
     * @param outside 是否通知离开
     */
    public BRTMonitor(BRTRegion region, boolean inside, boolean outside) {
        this.region = region;
        this.notifyInside = inside;
        this.notifyOutside = outside;
        this.notifyDisplay = false;
    }

    public BRTRegion getRegion() {
        return this.region;
    }

    public boolean isBeaconInRegion(ZalvaNia beacon) {
        return Utils.isBeaconInRegion(beacon, this.region);
    }

    /**
     * 是否需要发送进入通知
     *
     * @return 是:true 否:false
     */
    public boolean isNotifyInside() {
        return this.notifyInside;
    }

    /**
     * 是否需要发送离开通知
     *
     * @return 是:true 否:false
     */
    public boolean isNotifyOutside() {
        return this.notifyOutside;
    }

    /**
     * 暂无作用
     */
    public boolean isNotifyDisplay() {
        return this.notifyDisplay;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable跨进程传递
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.region, flags);
        // Each boolean is stored as one byte, 1 for true and 0 for false, in the order inside,
        // outside, display.
        dest.writeByte(notifyInside ? (byte) 1 : (byte) 0);
        dest.writeByte(notifyOutside ? (byte) 1 : (byte) 0);
        dest.writeByte(notifyDisplay ? (byte) 1 : (byte) 0);
    }

    /**
     * Parcelable跨进程传递
     */
    public BRTMonitor(Parcel in) {
        // The BRTRegion class loader is passed so readParcelable can rebuild the region, and any
        // non-zero flag byte reads back as true.
        this.region = in.readParcelable(BRTRegion.class.getClassLoader());
        this.notifyInside = in.readByte() != 0;
        this.notifyOutside = in.readByte() != 0;
        this.notifyDisplay = in.readByte() != 0;
    }
}
