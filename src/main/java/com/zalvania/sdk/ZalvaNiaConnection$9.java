/*
 * Callback for each firmware block write, which advances by calling
 * ZalvaNiaConnection.progressWriteBlock again. Non-V3 connections advance from onSuccess.
 * Version.V3 connections advance only on a characteristic change notification, and after the last
 * block they write getPacket through writeNotify, with ZalvaNiaConnection$9$1 handling the finish.
 */
package com.zalvania.sdk;

import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;

/**
 *  固件数据块写入回调
 */
public class ZalvaNiaConnection$9 implements WriteCallback {
    public final FirmwareBlock firmwareBlock;
    public final ZalvaNiaFirmWareUpdateListener listener;
    public final ZalvaNiaConnection connection;

    @Override
    public void onSuccess() {
        if(connection.version == Version.V3) return;
        // On the non-V3 path the listener must be non-null, because onProgress is called on it
        // without a check; the last block gets a two second pause and ends the sequence.
        if (this.firmwareBlock.isLast()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.listener.onProgress(this.firmwareBlock.getCurrent(), this.firmwareBlock.getTotal());
            return;
        }
        this.listener.onProgress(this.firmwareBlock.getCurrent(), this.firmwareBlock.getTotal());
        this.connection.progressWriteBlock(this.firmwareBlock, this.listener);
    }

    @Override
    public void onError(final BRTThrowable error) {
        if (this.listener != null) {
            this.listener.onError(new BRTThrowable("progressWriteBlock-固件写入失败", -5));
        }
    }

    @Override
    public void onCharacteristicChanged(String uuid, byte[] v) {
        if(connection.version == Version.V3) {
            // Only V3 sends the closing packet here; a block that is not the last reports progress
            // and requests the next write.
            if (this.firmwareBlock.isLast()) {
                // 数据写入完成，消息头通知
                connection.writeNotify(this.firmwareBlock.getPacket(), new ZalvaNiaConnection$9$1(this));
            } else {
                this.listener.onProgress(this.firmwareBlock.getCurrent(), this.firmwareBlock.getTotal());
                connection.progressWriteBlock(this.firmwareBlock, this.listener);
            }
        }
    }

    public ZalvaNiaConnection$9(ZalvaNiaConnection connection, final FirmwareBlock firmwareBlock, final ZalvaNiaFirmWareUpdateListener listener) {
        this.connection = connection;
        this.firmwareBlock = firmwareBlock;
        this.listener = listener;
    }
}
