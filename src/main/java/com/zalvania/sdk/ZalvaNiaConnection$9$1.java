/*
 * Callback for the write of the closing packet that follows the last firmware block. On Version.V3
 * the completion notification triggers a write of Util.encodeMsg with 0x00 and no payload to the
 * read/write characteristic, labelled as a firmware reset, followed by a final progress report. On
 * other versions onSuccess reports progress instead.
 */
package com.zalvania.sdk;

import com.zalvania.sdk.callback.WriteCallback;
import com.zalvania.sdk.utils.Util;

/**
 *  固件写入完成
 */
public class ZalvaNiaConnection$9$1 implements WriteCallback {
    public final ZalvaNiaConnection$9 outer;

    public ZalvaNiaConnection$9$1(ZalvaNiaConnection$9 outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess() {
        if(outer.connection.version == Version.V3)return;
        // When the block is the last one, progress is reported after a two second pause and
        // nothing more is written; otherwise progress is reported and progressWriteBlock continues
        // with the same block.
        if (outer.firmwareBlock.isLast()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            outer.listener.onProgress(outer.firmwareBlock.getCurrent(), outer.firmwareBlock.getTotal());
            return;
        }
        outer.listener.onProgress(outer.firmwareBlock.getCurrent(), outer.firmwareBlock.getTotal());
        outer.connection.progressWriteBlock(outer.firmwareBlock, outer.listener);
    }

    @Override
    public void onError(BRTThrowable error) {
        if(outer.listener != null) {
            outer.listener.onError(new BRTThrowable("progressWriteBlock-消息头停止写入失败", -5));
        }
    }

    @Override
    public void onCharacteristicChanged(String uuid, byte[] b) {
    	if(outer.connection.version == Version.V3) {
            BleCharacteristic beaconsCharacteristic = outer.connection.getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
    		beaconsCharacteristic.setValue(Util.encodeMsg((byte) 0x00, null));
            outer.connection.getIble().requestWriteCharacteristic(outer.connection.mBeacon.getMacAddress(), beaconsCharacteristic, "复位蓝牙固件");
            outer.listener.onProgress(outer.firmwareBlock.getCurrent(), outer.firmwareBlock.getTotal());
    	}
    }
}
