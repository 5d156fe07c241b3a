package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the beacon data classes. */
@RunWith(RobolectricTestRunner.class)
public class BeaconDataTest {

    private static BeaconValue beacon(String uuid, int version) {
        BeaconValue value = new BeaconValue();
        value.setUuid(uuid);
        value.setVersion(version);
        value.setValue(new byte[] {(byte) version});
        return value;
    }

    @Test
    public void beaconValuesAreEqualByUuidAlone() {
        assertEquals(beacon("A1", 1), beacon("A1", 3));
        assertEquals(beacon("A1", 1).hashCode(), beacon("A1", 3).hashCode());
        assertNotEquals(beacon("A1", 1), beacon("B2", 1));
        assertEquals(beacon(null, 1), beacon(null, 2));
        assertNotEquals(beacon(null, 1), beacon("A1", 1));
        assertNotEquals(beacon("A1", 1), new BeaconValue() { });
    }

    @Test
    public void advertiseDataSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new BRTAdvertiseData("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", 10001, 2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BRTAdvertiseData copy = BRTAdvertiseData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", copy.uuid);
        assertEquals(10001, copy.major);
        assertEquals(2, copy.minor);
    }

    @Test
    public void enumsKeepTheirOrder() {
        assertEquals(3, Version.V3.ordinal());
        assertEquals(Proximity.IMMEDIATE, Proximity.values()[1]);
    }
}
