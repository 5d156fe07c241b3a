/*
 * Callback for the write of the firmware init packet; it starts the next step, progressWriteBlock,
 * for the given block. On Version.V3 connections a characteristic change notification starts that
 * step, and on others onSuccess starts it after a two second pause.
 */
package com.zalvania.sdk;

import android.util.Log;

import com.zalvania.sdk.callback.WriteCallback;

/**
 *  写入固件头部数据，必须等待提示才可以升级
 */
public class ZalvaNiaConnection$8$1 implements WriteCallback {
    public final ZalvaNiaConnection$8 outer;
    public final FirmwareBlock firmwareBlock;

    @Override
    public void onSuccess() {
        // V3 waits for onCharacteristicChanged instead, so returning here keeps progressWriteBlock
        // from being started twice.
        if(outer.connection.version == Version.V3) return;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("bbcfg", "写入固件头成功>>>>>>>");
        outer.connection.progressWriteBlock(this.firmwareBlock, outer.listener);
    }

    @Override
    public void onError(final BRTThrowable error) {
        if (outer.listener != null) {
            outer.listener.onError(new BRTThrowable("消息头写入失败", -5));
        }
    }

    @Override
    public void onCharacteristicChanged(String uuid, byte[] b) {
        if(outer.connection.version == Version.V3) {
            outer.connection.progressWriteBlock(firmwareBlock, outer.listener);
        }
    }

    public ZalvaNiaConnection$8$1(final ZalvaNiaConnection$8 outer, final FirmwareBlock firmwareBlock) {
        this.outer = outer;
        this.firmwareBlock = firmwareBlock;
    }
}
