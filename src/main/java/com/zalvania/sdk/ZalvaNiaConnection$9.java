package com.zalvania.sdk;

import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;

/**
 *  固件数据块写入回调
 */
public class ZalvaNiaConnection$9 implements WriteCallback {
    public final FirmwareBlock val$firmwareBlock;
    public final ZalvaNiaFirmWareUpdateListener val$listener;
    public final ZalvaNiaConnection connection;

    @Override
    public void onSuccess() {
        // On V3 each next step waits for the device notification in onCharacteristicChanged;
        // acting here as well would send every block twice.
        if(connection.version == Version.V3) return;
        if (this.val$firmwareBlock.isLast()) {
            try {
                // Fixed 2 s pause before the final progress report. It blocks the callback thread.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.val$listener.onProgress(this.val$firmwareBlock.getCurrent(), this.val$firmwareBlock.getTotal());
            return;
        }
        this.val$listener.onProgress(this.val$firmwareBlock.getCurrent(), this.val$firmwareBlock.getTotal());
        // Each success queues exactly one further block, so blocks go out strictly one at a time.
        this.connection.progressWriteBlock(this.val$firmwareBlock, this.val$listener);
    }

    @Override
    public void onError(final BRTThrowable error) {
        if (this.val$listener != null) {
            this.val$listener.onError(new BRTThrowable("progressWriteBlock-固件写入失败", -5));
        }
    }

    @Override
    public void onCharacteristicChanged(String uuid, byte[] v) {
        if(connection.version == Version.V3) {
            // V3: after the last block, the getPacket data is written and $9$1 handles the reply;
            // otherwise one block is written per notification.
            if (this.val$firmwareBlock.isLast()) {
                // 数据写入完成，消息头通知
                connection.writeNotify(this.val$firmwareBlock.getPacket(), new ZalvaNiaConnection$9$1(this));
            } else {
                this.val$listener.onProgress(this.val$firmwareBlock.getCurrent(), this.val$firmwareBlock.getTotal());
                connection.progressWriteBlock(this.val$firmwareBlock, this.val$listener);
            }
        }
    }

    public ZalvaNiaConnection$9(ZalvaNiaConnection connection, final FirmwareBlock val$firmwareBlock, final ZalvaNiaFirmWareUpdateListener val$listener) {
        this.connection = connection;
        this.val$firmwareBlock = val$firmwareBlock;
        this.val$listener = val$listener;
    }
}
