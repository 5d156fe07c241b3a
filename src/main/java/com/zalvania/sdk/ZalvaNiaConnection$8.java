/*
 * Runnable that loads a firmware image, wraps it in a FirmwareBlock and writes the block's init
 * packet, handing the follow-up to ZalvaNiaConnection$8$1. The image is read from local storage
 * when UtilFile.exitesFile reports it present and is otherwise fetched with UtilFile.url2Byte. A
 * null result goes to the listener as error 1002, and in that case nothing is written.
 */
package com.zalvania.sdk;

import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.StorageUtils;
import com.zalvania.sdk.utils.UtilFile;

/**
 *  固件升级, 创建固件初始包，开始进入升级模式
 */
public class ZalvaNiaConnection$8 implements Runnable {
    public final ZalvaNiaConnection connection;
    public final Hardware hardware;
    public final ZalvaNiaFirmWareUpdateListener listener;

    @Override
    public void run() {
        byte[] data;
        // Even firmware numbers pick the B image and odd ones the A image: 4 selects
        // getFirmwareBUrl and 7 selects getFirmwareAUrl. A negative odd number leaves remainder
        // -1, so it also selects A.
        if (this.hardware.getFirmwareNum() % 2 == 0) {
            L.d("B");
            if (UtilFile.exitesFile(connection.mContext, this.hardware.getFirmwareBUrl())) {
                data = UtilFile.file2Byte(StorageUtils
                        .getDataPath(connection.mContext, this.hardware.getFirmwareBUrl()).getPath());
                L.d("B=exitesFile");
            } else {
                L.d("B=not exitesFile");
                data = UtilFile.url2Byte(connection.mContext, this.hardware.getFirmwareBUrl());
            }
        } else {
            L.d("A");
            if (UtilFile.exitesFile(connection.mContext, this.hardware.getFirmwareAUrl())) {
                data = UtilFile.file2Byte(StorageUtils
                        .getDataPath(connection.mContext, this.hardware.getFirmwareAUrl()).getPath());
                L.d("A=exitesFile");
            } else {
                L.d("A=not exitesFile");
                data = UtilFile.url2Byte(connection.mContext, this.hardware.getFirmwareAUrl());
            }
        }
        if (data == null) {
            if (this.listener != null) {
                this.listener.onError(new BRTThrowable("下载固件失败", 1002));
            }
        } else {
            // The block gets the connection's wareType, the image bytes, and the hardware's type
            // and firmware number, all set before getInitPacket is called on it.
            final FirmwareBlock firmwareBlock = new FirmwareBlock();
            firmwareBlock.setWareType(connection.wareType);
            firmwareBlock.setData(data);
            firmwareBlock.setHardwareType(this.hardware.getHardwareType());
            firmwareBlock.setFirmwareNum(this.hardware.getFirmwareNum());
            connection.writeNotify(firmwareBlock.getInitPacket(), new ZalvaNiaConnection$8$1(this, firmwareBlock));
        }
    }

    public ZalvaNiaConnection$8(ZalvaNiaConnection connection, final Hardware hardware, final ZalvaNiaFirmWareUpdateListener listener) {
        this.connection = connection;
        this.hardware = hardware;
        this.listener = listener;
    }
}
