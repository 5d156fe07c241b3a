/*
 * Manages one Bluetooth LE connection to a beacon. It connects through IBle and listens for the
 * GATT results that IBle broadcasts as intents. It tells three firmware generations apart by which
 * characteristics the device exposes, sends a 32-hex-digit app key, and then reads settings into
 * the ZalvaNia object, writes a ZalvaNiaConfig back, or streams firmware blocks. Every step is
 * asynchronous: one GATT request goes out and the matching broadcast in mBleReceiver starts the
 * next, so the queues toFetch, toFetchV3 and toFetchWriteV3 and the flags hasReadBeacon,
 * hasWriteBeacon, hasCheckAppKey and needReadBeacon carry state between steps. Calls must follow
 * the order connect, service discovery (which starts automatically), authentication, and only then
 * readBeacon, writeBeacon or firmware work. Results return through ZalvaNiaConnectionListener or
 * the current WriteCallback, and firmware lookup and upload run on background threads.
 */
package com.zalvania.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zalvania.sdk.callback.ZalvaNiaConnectionListener;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.ZalvaNiaUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.BRTBeacons;
import com.zalvania.sdk.utils.EddyStone;
import com.zalvania.sdk.utils.Logger;
import com.zalvania.sdk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All per-connection state is held in public fields that the broadcast receiver, the Handler
 * runnables posted below and the firmware helpers read and change together; nothing in the class
 * is synchronized, so that shared state relies on those callbacks running on one Looper thread.
 */
@SuppressLint("DefaultLocale")
public class ZalvaNiaConnection {

    /**
     * Status codes passed to onConnectedState and onBeaconWrite. INVALID_HARDWARE doubles as an
     * error and disconnect code when no known firmware generation is found; disconnect reasons can
     * also be raw values such as 133, 129, 19 or -1 chosen in the receiver.
     */
    public static final int CONNECTED = 0X01;
    public static final int DISCONNECTED = 0X02;
    public static final int SUCCESS = 0X03;
    public static final int FAILURE = 0X04;
    public static final int TIMEOUT = 0X05;
    public static final int INVALID_HARDWARE = 0X06;
    /**
     * True once the app key has been accepted. It starts as true when the beacon's device mode is
     * 0, so those beacons pass the authentication checks in readBeacon and writeCharacteristicV3
     * without a key acknowledgement.
     */
    public boolean mAuthentication;
    /**
     * Selects the firmware-upload characteristic: 1 or 2 for the older block characteristics, 3
     * for the single V3 read-write characteristic, and 0 when none was found, in which case
     * writeNotify refuses to start an upload.
     */
    public int wareType = 0;

    /**
     * Callback of the latest single write, replaced by each call to writeCharacteristicV3,
     * writeNotify or writeBlock; the receiver reports every matching write result and notification
     * to whichever callback is stored, so only one such write should be in flight.
     */
    public WriteCallback mWriteCallback;
    /**
     * Holds only the V1/V2 setting characteristics listed in BRTCHARSUUIDS, keyed by upper-case
     * UUID; these are exactly the ones readCharacteristics reads one by one.
     */
    public HashMap<String, BleCharacteristic> BeaconCharas = new HashMap<>();
    /**
     * Holds every discovered characteristic keyed by its upper-case UUID string;
     * getBleGattCharacteristic looks everything up here, so every key and lookup must be
     * upper-cased.
     */
    public HashMap<String, BleCharacteristic> AllCharas = new HashMap<>();
    /**
     * Expected to be 32 hex digits, which Hex.decodeHex turns into 16 bytes; initAPPKEY replaces
     * it with a stored preference and setAppKey with a caller's value.
     */
    public String APPKEY = "00000000000000000000000000000000";

    /**
     * Pending V1/V2 characteristic reads; readCharacteristics pops one entry each time a read
     * result arrives.
     */
    public LinkedList<BleCharacteristic> toFetch;//读取
    /**
     * Pending V3 message IDs; each one is sent as a request on the read-write characteristic, and
     * the notification that answers it triggers the next.
     */
    public LinkedList<Byte> toFetchV3;//读取
    /**
     * Pending setting writes for every firmware generation, not only V3; each BeaconValue's
     * version decides which characteristic its bytes are sent to.
     */
    public LinkedList<BeaconValue> toFetchWriteV3;//写入
    public ZalvaNiaConnectionListener mListener;
    public ZalvaNia mBeacon;
    /**
     * Taken from mBeacon in the constructor; used to filter broadcasts and to address every IBle
     * request.
     */
    public String mDeviceAddress;
    public Context mContext;
    public boolean mConnected;
    /**
     * Tracks whether mBleReceiver is registered, so connect registers it at most once and
     * onDeviceDisconnected unregisters it at most once.
     */
    public boolean mRegisterReceiver;
    /**
     * Counts failed app-key writes; the third failure resets it to 0 and drops the link with
     * reason 19.
     */
    public int AnthCount = 0;
    /**
     * Counts failures within one writeBeacon batch; it is reset at the start of each writeValues
     * method and decides between SUCCESS and FAILURE once the queue is empty.
     */
    public int errorCount = 0;
    public String errorLog = "";
    public boolean needCheckAppKey = false;

    public IBle iBle;
    /**
     * The config currently being written. As each write is confirmed, updateBeacon copies its
     * fields into mBeacon, which is why unset fields are filled with the beacon's current values
     * before they are queued.
     */
    public ZalvaNiaConfig tempConfig;
    /**
     * URL last queued for a V2 write; updateBeacon copies it into mBeacon when that write
     * succeeds.
     */
    public String EddyStoneURL;
    /**
     * Stays UNKNOWN until displayGattServices finds a key characteristic; most operations branch
     * on it.
     */
    public Version version = Version.UNKNOWN;

    /**
     * Only stores references and prepares the queues; nothing is sent until connect() is called.
     * mBeacon must already carry its MAC address, because that address filters every incoming
     * broadcast.
     */
    public ZalvaNiaConnection(Context mContext, IBle iBle, ZalvaNia mBeacon, ZalvaNiaConnectionListener mListener) {
        this.mContext = mContext;
        this.iBle = iBle;
        this.mBeacon = mBeacon;
        this.mDeviceAddress = mBeacon.getMacAddress();
        this.mListener = mListener;
        toFetch = new LinkedList<>();
        toFetchV3 = new LinkedList<>();
        // A nonzero device mode means the beacon expects the app key; with mode 0 authentication
        // counts as already passed.
        needCheckAppKey = mBeacon.getDeviceMode() == 0 ? false : true;
        mAuthentication = !needCheckAppKey;
        initAPPKEY();
    }

    /**
     * Replaces the default key only with a stored value of exactly 32 characters; a null, empty or
     * differently sized value keeps the current key.
     */
    private void initAPPKEY() {
        String APPKEY = mContext.getSharedPreferences("BRTBEACONMANAGER", Context.MODE_PRIVATE).getString("APPKEY", null);
        if (!TextUtils.isEmpty(APPKEY) && APPKEY.length() == 32) {
            this.APPKEY = APPKEY;
        }
    }

    /**
     * Reports CONNECTED once the firmware generation is known, just before authentication starts,
     * rather than when the link itself comes up.
     */
    private void connected() {
        mConnected = true;
        if (mListener != null) mListener.onConnectedState(CONNECTED, 0);
    }

    /**
     * Handles every BLE broadcast from IBle. It is registered without a Handler, so it runs on the
     * main thread, which is also the thread whose Looper the Handler posts below use. Broadcasts
     * for other devices are dropped by MAC address, and UUIDs are upper-cased so they match the
     * AllCharas keys and the comparisons below.
     */
    public final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            String dev_address = extras.getString("ADDRESS");
            if (!mDeviceAddress.equals(dev_address)) return;
            String UUID = extras.getString("UUID");
            if (UUID != null) UUID = UUID.toUpperCase();

            // The GATT status from the broadcast; for disconnects it becomes the reported reason
            // only when none of the more specific cases below applies.
            int status = extras.getInt("STATUS");
            switch (intent.getAction()) {
                case "com.brtbeaconsdk.sdk.ble.gatt_disconnected":
                    // The reason for a disconnect is chosen by how far setup got: before services
                    // were inspected it is 133, with no recognised generation it is
                    // INVALID_HARDWARE, and after an unanswered key check it is 19.
                    if (!hasDisplayGattServices) {
                        onDeviceDisconnected(133);
                    } else {
                        if (version == Version.UNKNOWN) {
                            onDeviceDisconnected(ZalvaNiaConnection.INVALID_HARDWARE);
                        } else {
                            // A key was sent but never accepted; the flag is cleared so the next
                            // connection starts its key check afresh.
                            if (hasCheckAppKey && !mAuthentication) {
                                hasCheckAppKey = false;
                                onDeviceDisconnected(19);
                            } else {
                                onDeviceDisconnected(status);
                            }

                        }
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.characteristic_changed":
                    if (UUID != null) {
                        byte[] value = extras.getByteArray("VALUE");
                        // A notification must hold at least a key byte and a length byte; shorter
                        // ones are ignored completely, and not even passed to the listener.
                        if (value == null || value.length < 2) break;
                        byte key = value[0];
                        // value[1] read as an int. A value from 0 to 18 is taken as the device
                        // accepting the message identified by value[0]; anything else is taken as
                        // a rejection of that message.
                        int len = Utils.byte2Int(new byte[]{value[1]});
                        if (mListener != null)
                            mListener.onCharacteristicChanged(UUID, status, extras.getByteArray("VALUE"));
                        if (len >= 0 && len <= 18) {
                            if (mAuthentication) {
                                // During a batch write the notification confirms one queued field,
                                // and during a read it carries one field's value. Otherwise it
                                // answers a caller's own write, such as a firmware header (0x18)
                                // or a data packet (0x19), and all three of those cases reach
                                // mWriteCallback in the same way.
                                if (hasWriteBeacon) {
                                    updateBeacon(UUID, value);
                                } else if (hasReadBeacon) {
                                    initBeacon(UUID, value);
                                } else {
                                    if (Util.byte2String(key).equals(Util.byte2String((byte) 0x18))) {//固件升级消息头
                                        if (mWriteCallback != null)
                                            mWriteCallback.onCharacteristicChanged(UUID, value);
                                    } else if (Util.byte2String(key).equals(Util.byte2String((byte) 0x19))) {//固件升级数据包
                                        if (mWriteCallback != null)
                                            mWriteCallback.onCharacteristicChanged(UUID, value);
                                    } else if (mWriteCallback != null) {//写指令
                                        mWriteCallback.onCharacteristicChanged(UUID, value);
                                    }
                                }
                            } else {//验证APPKEY
                                // Key 0x03 answers the V3 app-key write. Acceptance unlocks
                                // reading, and a read that was parked in needReadBeacon starts
                                // now. The return skips the queue advance further down.
                                if (key == 0x03) {//APPKEY验证
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        needReadBeacon = false;
                                        readBeacon();
                                    }
                                    return;
                                }
                            }

                        } else {
                            if (!mAuthentication) {
                                // A rejected 0x03 answer means the key was refused; error 19 is
                                // reported, and the link stays up until the device or the caller
                                // drops it.
                                if (key == 0x03) {//APPKEY验证失败

                                    if (mListener != null) {
                                        mListener.onError(new BRTThrowable("验证APPKEY失败", 19));
                                    }
                                    return;
                                }
                            }
                            // A rejection during a batch write counts against the batch result
                            // that writeCharacteristicsV3 reports at the end.
                            if (hasWriteBeacon) errorCount++;

                            if (Util.byte2String(key).equals(Util.byte2String((byte) 0x18))) {//消息头
                                if (mWriteCallback != null)
                                    mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入固件消息头失败", -5));
                            } else if (Util.byte2String(key).equals(Util.byte2String((byte) 0x19))) {//固件数据包
                                if (mWriteCallback != null)
                                    mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入固件数据包失败", -5));
                            } else if (mWriteCallback != null) {//写指令
                                mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_CHANGED-写入失败", -7));

                            }
                        }

                        // Whether the message was accepted or rejected, the next queued read or
                        // write is sent, so one bad field does not stall the rest of the batch.
                        if (hasReadBeacon) {
                            readCharacteristicsV3();
                        }
                        if (hasWriteBeacon) {
                            writeCharacteristicsV3();
                        }
                    }
                    break;
                // Only V1/V2 use plain characteristic reads. Each result is parsed into mBeacon
                // and the next entry in toFetch is requested. The V3 read-write characteristic is
                // excluded because its answers arrive as notifications.
                case "com.brtbeaconsdk.sdk.ble.characteristic_read"://read data
                    if (mListener != null)
                        mListener.onCharacteristicRead(UUID, status, extras.getByteArray("VALUE"));
                    if (UUID != null && !isAuthSeedCharacteristicV3(UUID)) {
                        initBeacon(UUID, extras.getByteArray("VALUE"));
                        if (hasReadBeacon) readCharacteristics();
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.characteristic_write":
                    if (UUID != null) {//write data
                        if (mListener != null)
                            mListener.onCharacteristicWrite(UUID, status, extras.getByteArray("VALUE"));
                        // Before authentication, a write result only matters on a key
                        // characteristic. Success on V1/V2 authenticates at once, while V3 waits
                        // for the 0x03 notification, so for V3 only a failed write is handled
                        // here.
                        if (!mAuthentication) {
                            if (isAuthSeedCharacteristicV1(UUID)) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        hasCheckAppKey = false;
                                        readBeacon();
                                    }
                                } else {
                                    // Each failed attempt writes the key again. For example, after
                                    // two failures the key has been retried twice; the third
                                    // failure resets the count and disconnects with reason 19.
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                        return;
                                    }
                                    // V1 expects the key followed by the extra hex byte 01, which
                                    // makes 17 bytes in all; V2 and V3 send the 16-byte key alone.
                                    writeAPPKEY(APPKEY + "01", getBleGattCharacteristic(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID));
                                }
                            } else if (isAuthSeedCharacteristicV2(UUID)) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mAuthentication = true;
                                    if (needReadBeacon) {
                                        hasCheckAppKey = false;
                                        readBeacon();
                                    }
                                } else {
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                        return;
                                    }
                                    writeAPPKEY(APPKEY, getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID));
                                }
                            } else if (isAuthSeedCharacteristicV3(UUID)) {//验证密钥
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    AnthCount++;
                                    if (3 == AnthCount) {
                                        AnthCount = 0;
                                        mAuthentication = false;
                                        onDeviceDisconnected(19);
                                        return;
                                    }
                                    writeAPPKEYV3(APPKEY, getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID));
                                }
                            }
                        } else {
                            // Once authenticated, writes on the V3 read-write characteristic
                            // report to mWriteCallback. Within a batch only a failed write
                            // advances the queue here, because a successful write is confirmed
                            // later by the notification handled above.
                            if (isAuthSeedCharacteristicV3(UUID)) {
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS)
                                        mWriteCallback.onSuccess();
                                    else
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-写入失败", -5));

                                }
                                if (hasWriteBeacon && status != BluetoothGatt.GATT_SUCCESS) {
                                    errorCount++;
                                    writeCharacteristicsV3();
                                }
                                return;
                            } else if (isNotifyCharacteristicV1(UUID)) {//v1写入消息头
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS)
                                        mWriteCallback.onSuccess();
                                    else
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-消息头写入失败", -5));
                                }
                                return;
                            } else if (isBlockCharacteristicV1(UUID)) {//v1写入固件
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS)
                                        mWriteCallback.onSuccess();
                                    else
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-固件写入失败", -5));
                                }
                                return;
                            } else if (isBlockCharacteristicV2(UUID)) {//v2写入固件
                                if (mWriteCallback != null) {
                                    if (status == BluetoothGatt.GATT_SUCCESS)
                                        mWriteCallback.onSuccess();
                                    else
                                        mWriteCallback.onError(new BRTThrowable("BLE_CHARACTERISTIC_WRITE-固件写入失败", -5));
                                }
                                return;
                            }
                            // Any other write is a V1/V2 setting write. A successful write updates
                            // mBeacon from tempConfig, or parses the value during a read; a failed
                            // one counts against the batch, and the queue moves on in either case.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                byte[] value = extras.getByteArray("VALUE");
                                if (hasWriteBeacon) {
                                    updateBeacon(UUID, value);
                                } else if (hasReadBeacon) {
                                    initBeacon(UUID, value);
                                }
                            } else if (hasWriteBeacon) errorCount++;

                            if (hasWriteBeacon) {
                                writeCharacteristicsV3();
                            }

                        }
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.gatt_connected":

                    break;
                // VALUE carries the result of service discovery. On success the services are
                // inspected to pick the generation and start authentication; on failure the
                // connection is reported lost with 129.
                case "com.brtbeaconsdk.sdk.ble.service_discovered":
                    if (extras.getBoolean("VALUE")) {
                        displayGattServices(getIble().getServices(mDeviceAddress));
                    } else {
                        onDeviceDisconnected(129);
                    }
                    break;
                case "com.brtbeaconsdk.sdk.ble.request_failed":
                    // Request type 0 with reason 1 is handled as a lost connection; any other
                    // failed request is reported as an error whose code is the reason.
                    int type = extras.getInt("REQUEST");
                    int reason = extras.getInt("REASON");
                    Logger.e("BLE_REQUEST_FAILED：request_type:" + type + ",statu:(" + reason + ")");
                    if (type == 0 && reason == 1) {
                        onDeviceDisconnected(-1);
                    } else if (mListener != null) {
                        mListener.onError(new BRTThrowable("请求类型" + type, reason));
                    }
                    break;
            }
        }
    };

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Marks the link down and unregisters the receiver, so no more broadcasts reach this object
     * until connect() registers it again. unregisterReceiver throws for a receiver that is not
     * registered, and any such exception is only printed.
     */
    private void onDeviceDisconnected(int statu) {
        mConnected = false;
        try {
            if (mRegisterReceiver) {
                mContext.unregisterReceiver(mBleReceiver);
                mRegisterReceiver = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListener != null) {
            mListener.onConnectedState(DISCONNECTED, statu);
        }
    }

    /**
     * Set once the services have been inspected; a disconnect before that point is reported as
     * 133.
     */
    public boolean hasDisplayGattServices = false;

    /**
     * Walks every characteristic once. It stores each one in AllCharas, fixes the generation from
     * the first key characteristic it sees, and notes which upload characteristic exists. It then
     * reports the connection and starts authentication for that generation; a device with no known
     * generation is disconnected. A null list from IBle leaves all state untouched.
     */
    private void displayGattServices(List<GattService> gattServices) {
        if (gattServices == null) return;

        // The state is reset because discovery can run again on a later connection with the same
        // object.
        version = Version.UNKNOWN;
        wareType = 0;
        hasDisplayGattServices = true;
        for (GattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString().toUpperCase();
            List<BleCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BleCharacteristic characteristics : gattCharacteristics) {
                uuid = characteristics.getUuid().toString().toUpperCase();
                AllCharas.put(uuid, characteristics);
                // The first key characteristic found decides the generation. Within a single
                // characteristic, V3 is tested before V2 and V2 before V1.
                if (version == Version.UNKNOWN) {
                    if (isAuthSeedCharacteristicV3(uuid)) {
                        version = Version.V3;
                        wareType = 3;
                    } else if (isAuthSeedCharacteristicV2(uuid)) {
                        version = Version.V2;
                    } else if (isAuthSeedCharacteristicV1(uuid)) {
                        version = Version.V1;
                    }
                }

                // Block characteristics set wareType only until one is found, and never on V3,
                // which already has wareType 3. This check also runs while the version is still
                // unknown.
                if (version != Version.V3 && wareType == 0) {
                    if (isBlockCharacteristicV2(uuid)) {
                        wareType = 2;
                    } else if (isBlockCharacteristicV1(uuid)) {
                        wareType = 1;
                    }
                }

                // Characteristics that are not V1/V2 settings reset toFetchV3 to the full list of
                // message IDs. This repeats for each such characteristic but always leaves the
                // same complete list.
                if (BrightUuidV2.BRTCHARSUUIDS.containsKey(uuid)) {
                    BeaconCharas.put(uuid, characteristics);
                } else if (BrightUuid.BRTCHARSUUIDS.containsKey(uuid)) {
                    BeaconCharas.put(uuid, characteristics);
                } else {
                    toFetchV3.clear();
                    toFetchV3.addAll(BrightMsgID.MsgIDs);
                }
            }
        }
        // The read queue is filled now so that a read started right after authentication finds it
        // ready; readBeacon refills it anyway.
        toFetch.clear();
        toFetch.addAll(BeaconCharas.values());

        switch (version) {
            case V1:
                connected();
                writeAPPKEY(APPKEY + "01", getBleGattCharacteristic(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID));
                break;
            case V2:
                connected();
                writeAPPKEY(APPKEY, getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID));
                break;
            case V3:
                connected();
                // V3 needs notifications turned on for the notice characteristic before the key is
                // written, because both the key acknowledgement and every read answer arrive
                // there.
                getIble().requestCharacteristicNotification(mDeviceAddress, getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID));
                writeAPPKEYV3(APPKEY, getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID));
                break;
            default:
                disconnect();
                break;
        }


    }

    /**
     * Target of the write that writeCharacteristicsV3 has just posted; the delayed runnable reads
     * this field when it fires, not a local copy taken earlier.
     */
    public BleCharacteristic currentCharacteristic;

    /**
     * Sends raw bytes on the V3 read-write characteristic for a caller. It fails with -2 when not
     * connected, INVALID_HARDWARE for other generations and 19 before authentication. The results
     * arrive through the write broadcast and any notification, and both are routed to the stored
     * callback.
     */
    public void writeCharacteristicV3(byte[] data, WriteCallback mWriteCallback) {

        if (!isConnected()) {
            if (mWriteCallback != null) mWriteCallback.onError(new BRTThrowable("未连接", -2));
            return;
        }
        if (version != Version.V3) {
            if (mWriteCallback != null)
                mWriteCallback.onError(new BRTThrowable("固件不支持，当前不是V3固件", ZalvaNiaConnection.INVALID_HARDWARE));
            return;
        }
        if (!mAuthentication) {
            if (mWriteCallback != null)
                mWriteCallback.onError(new BRTThrowable("APPKEY验证未通过", 19));
            return;
        }

        BleCharacteristic character = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
        this.mWriteCallback = mWriteCallback;
        character.setValue(data);

        getIble().requestWriteCharacteristic(mDeviceAddress, character, "writeCharacteristicV3");
    }

    /**
     * Sends the firmware header that starts an upload. The target characteristic depends on
     * wareType; on V3 the bytes are wrapped by Util.upload with key 0x18, the same key the
     * notification handler passes back to the callback.
     */
    final void writeNotify(byte[] notify, WriteCallback mWriteCallback) {
        if (!isConnected()) {
            Logger.w("设备未连接，不能更新固件");
            if (mWriteCallback != null)
                mWriteCallback.onError(new BRTThrowable("", -2));
            return;
        }
        UUID uuid;
        if (wareType == 2) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 1) {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID;
        } else if (wareType == 3) {
            uuid = BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID;
        } else {
            mWriteCallback.onError(new BRTThrowable("不支持的固件，不能升级", ZalvaNiaConnection.INVALID_HARDWARE));
            return;
        }
        BleCharacteristic character = getBleGattCharacteristic(uuid);
        if (character == null) {
            mWriteCallback.onError(new BRTThrowable("", -3));
            return;
        }
        if (notify == null) {
            mWriteCallback.onError(new BRTThrowable("", -3));
            return;
        }
        this.mWriteCallback = mWriteCallback;
        if (version == Version.V3) {
            character.setValue(Util.upload((byte) 0x18, notify));
        } else {
            character.setValue(notify);
        }
        getIble().requestWriteCharacteristic(mDeviceAddress, character, "writeNotify");
    }

    /**
     * True while a setting batch is draining; the receiver checks it to send each confirmation to
     * updateBeacon and to count failures.
     */
    public boolean hasWriteBeacon = false;

    /**
     * Builds one queue entry per set field, each aimed at its own V1 characteristic. Fields equal
     * to -10000, and an empty name or uuid, are left out. A uuid that is not valid hex counts as
     * an error instead of being queued.
     */
    private void writeValuesV1(ZalvaNiaConfig config) {
        if (config == null) {
            Logger.e("参数不能空");
            return;
        }

        errorCount = 0;
        errorLog = "";
        tempConfig = config;
        toFetchWriteV3 = new LinkedList<>();

        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();
        String name = config.getName();
        // The tx value is converted before the -10000 test below, so that test applies to whatever
        // Util.matchTXValueV3 returns.
        int tx = Util.matchTXValueV3(config.getTxPower());
        int measuredpower = config.getMeasuredPower();
        int txinveral = config.getAdIntervalMillis();
        int devopub = config.getdevolMode();


        if (!TextUtils.isEmpty(name)) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString());
            beaconValue.setVersion(1);
            StringBuilder bufname = new StringBuilder();
            bufname.append(name);
            // Pads the name with NUL characters to 16 bytes; for example DemoTag is 7 bytes, so 9
            // NULs follow it. A name of more than 16 bytes gets no padding and is sent as it is.
            int jj = 16 - (bufname.toString().getBytes().length);
            for (int i = 0; i < jj; i++) {
                bufname.append("\0");
            }
            beaconValue.setValue(bufname.toString().getBytes());
            toFetchWriteV3.add(beaconValue);
        }
        if (!TextUtils.isEmpty(uuid)) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString());
            beaconValue.setVersion(1);
            try {
                // Dashes are removed so that the usual 36-character UUID text becomes 32 hex
                // digits, which decode to 16 bytes.
                beaconValue.setValue(Hex.decodeHex(uuid.replaceAll("-", "").toCharArray()));
                toFetchWriteV3.add(beaconValue);
            } catch (DecoderException e) {
                errorCount++;
                e.printStackTrace();
            }
        }
        if (major != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString());
            beaconValue.setVersion(1);
            // Major, minor and the interval are turned into bytes by Utils.inttobyte, the same
            // helper the V2 and V3 paths use for their two-byte slots.
            byte[] bytes = Utils.inttobyte(major);
            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        if (minor != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString());
            beaconValue.setVersion(1);
            byte[] bytes = Utils.inttobyte(minor);
            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        if (tx != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString());
            beaconValue.setVersion(1);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) tx;

            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        if (measuredpower != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString());
            beaconValue.setVersion(1);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) measuredpower;
            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        if (txinveral != -10000) {
            BeaconValue beaconValue = new BeaconValue();

            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString());
            beaconValue.setVersion(1);
            byte[] bytes = Utils.inttobyte(txinveral);
            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        if (devopub != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString());
            beaconValue.setVersion(1);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) devopub;
            beaconValue.setValue(bytes);
            toFetchWriteV3.add(beaconValue);
        }
        // The flag is set only after the queue is complete, so broadcasts that arrive while it is
        // being built are not taken for batch results; the call below sends the first entry.
        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * V2 keeps uuid, major and minor in one 20-byte characteristic. Missing parts are therefore
     * taken from mBeacon and written back into tempConfig, so updateBeacon can later copy all
     * three values.
     */
    private void setUUIDMajorMinor(String uuid, int major, int minor) {
        if (!isConnected()) {
            Logger.e("beacon未连接，不能更新参数");
            return;
        }
        if (getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID) == null) {
            if (mListener != null) mListener.onBeaconWrite(mBeacon, FAILURE);
            return;
        }
        if (TextUtils.isEmpty(uuid)) uuid = mBeacon.getUuid();
        if (-10000 == major) major = mBeacon.getMajor();
        if (-10000 == minor) minor = mBeacon.getMinor();
        tempConfig.setUuid(uuid);
        tempConfig.setMajor(major);
        tempConfig.setMinor(minor);
        // Layout: bytes 0 to 15 hold the uuid, 16 and 17 the major, 18 and 19 the minor; these are
        // the same offsets initBeacon reads from this characteristic.
        byte[] bytes = new byte[20];
        try {
            byte[] u = Hex.decodeHex(uuid.replaceAll("-", "").toCharArray());
            byte[] j = Utils.inttobyte(major);
            byte[] n = Utils.inttobyte(minor);
            System.arraycopy(u, 0, bytes, 0, 16);
            System.arraycopy(j, 0, bytes, 16, 2);
            System.arraycopy(n, 0, bytes, 18, 2);

        } catch (DecoderException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            errorCount++;
            return;
        }
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(bytes);
        toFetchWriteV3.add(beaconValue);
    }

    private void setName(String name) {
        if (!isConnected()) {
            Logger.e("beacon未连接，不能更新参数");
            return;
        }
        // The length test counts characters, not bytes. Unlike the V1 and V3 paths, the bytes are
        // sent without NUL padding.
        if (TextUtils.isEmpty(name) || name.length() > 16) {
            Logger.e("非法的设备名称参数");
            return;
        }
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(name.getBytes());
        toFetchWriteV3.add(beaconValue);
    }

    // 更新模式、功率与各发射间隔；-10000 表示沿用当前值
    private void setModePowerInterval(int devopub, int autosleep, int advmode, int tx, int measurepower, int advinterval, int ibeaconinterval, int eddystoneinterval, int acusticsinterval) {
        if (!isConnected()) {
            Logger.e("beacon未连接，不能更新参数");
            return;
        }
        // Without this characteristic FAILURE is reported at once and nothing is queued, while
        // writeValuesV2 still goes on to queue the other groups.
        if (getBleGattCharacteristic(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID) == null) {
            if (mListener != null) mListener.onBeaconWrite(mBeacon, FAILURE);

            return;
        }
        byte[] data = new byte[20];
        byte[] mode0 = new byte[1];
        byte[] mode1 = new byte[1];
        byte[] mode2 = new byte[1];
        byte[] mode3 = new byte[1];

        byte b1;
        byte b2;

        // Starts from the mode bytes last read from the beacon, so any bit not touched below keeps
        // its current value.
        b1 = mBeacon.getModeByteHiegh();
        b2 = mBeacon.getModeByteLow();


        // Bit 0x01 of the low byte holds the device mode and bit 0x02 auto sleep. A value of 1
        // sets the bit, 0 clears it, and anything else, such as -10000, leaves it as it was.
        if (1 == devopub) {
            b2 = (byte) (b2 | 0x01);

        } else if (devopub == 0) {
            b2 = (byte) (b2 & 0xfe);
        }

        if (1 == autosleep) {
            b2 = (byte) (b2 | 0x02);
        } else if (autosleep == 0) {
            b2 = (byte) (b2 & 0xfd);
        }

        // advmode selects a pattern of bits 0x04, 0x08 and 0x10. For example, low byte 0x01 with
        // advmode 2 becomes 0x01 | 0x04 | 0x10 = 0x15. Values outside 0 to 5 leave these bits
        // unchanged. initBeacon decodes the same bits back into a mode number.
        switch (advmode) {

            case 0:
                b2 = (byte) (b2 & 0xfb);
                b2 = (byte) (b2 & 0xf7);

                break;
            case 1:

                b2 = (byte) (b2 | 0x04);
                b2 = (byte) (b2 & 0xf7);
                b2 = (byte) (b2 & 0xef);

                break;
            case 2:
                b2 = (byte) (b2 | 0x04);
                b2 = (byte) (b2 & 0xf7);
                b2 = (byte) (b2 | 0x10);
                break;
            case 3:
                b2 = (byte) (b2 & 0xfb);

                b2 = (byte) (b2 | 0x08);

                b2 = (byte) (b2 & 0xef);

                break;
            case 4:
                b2 = (byte) (b2 & 0xfb);

                b2 = (byte) (b2 | 0x08);
                b2 = (byte) (b2 | 0x10);


                break;
            case 5:
                b2 = (byte) (b2 | 0x04);

                b2 = (byte) (b2 | 0x08);

                break;
        }
        Logger.d("mode1:" + String.format("%02X", b2));
        mode0[0] = b1;
        mode1[0] = b2;


        // Unset power values fall back to the beacon's current ones, and tempConfig is given those
        // same values so the later confirmation does not copy -10000 into mBeacon.
        byte tx_t = 0x00;

        if (-10000 != tx) {
            tx_t = (byte) tx;
        } else {
            tx_t = (byte) Util.matchTXValueV3(mBeacon.getTxPower());
            tempConfig.setTxPower(mBeacon.getTxPower());
        }
        byte MP_t = 0x00;
        if (-10000 != measurepower) {
            MP_t = (byte) measurepower;
        } else {
            MP_t = (byte) mBeacon.getMeasuredPower();
            tempConfig.setMeasuredPower(mBeacon.getMeasuredPower());
        }
        mode2[0] = tx_t;
        mode3[0] = MP_t;

        byte[] h;
        // The four two-byte slots are filled from the advertising, battery, temperature and light
        // interval fields, in that order; initBeacon reads the same fields back from bytes 4 to
        // 11.
        if (-10000 != advinterval) {
            h = Utils.inttobyte(advinterval);
        } else {
            h = Utils.inttobyte(mBeacon.getAdIntervalMillis());
            tempConfig.setAdIntervalMillis(mBeacon.getAdIntervalMillis());
        }

        byte[] w;
        if (-10000 != ibeaconinterval) {
            w = Utils.inttobyte(ibeaconinterval);
        } else {
            w = Utils.inttobyte(mBeacon.getBatteryIntervalMillis());
            tempConfig.setBatteryIntervalMillis(mBeacon.getBatteryIntervalMillis());
        }

        byte[] k;
        if (-10000 != eddystoneinterval) {
            k = Utils.inttobyte(eddystoneinterval);
        } else {
            k = Utils.inttobyte(mBeacon.getTemperatureIntervalMillis());
            tempConfig.setTemperatureIntervalMillis(mBeacon.getTemperatureIntervalMillis());

        }

        byte[] c;
        if (-10000 != acusticsinterval) {
            c = Utils.inttobyte(acusticsinterval);
        } else {
            c = Utils.inttobyte(mBeacon.getLightIntervalMillis());
            tempConfig.setLightIntervalMillis(mBeacon.getLightIntervalMillis());

        }

        // Final 20-byte layout: high mode byte, low mode byte, tx, measured power, four two-byte
        // intervals, then eight zero bytes.
        System.arraycopy(mode0, 0, data, 0, 1);
        System.arraycopy(mode1, 0, data, 1, 1);
        System.arraycopy(mode2, 0, data, 2, 1);
        System.arraycopy(mode3, 0, data, 3, 1);
        System.arraycopy(h, 0, data, 4, 2);
        System.arraycopy(w, 0, data, 6, 2);
        System.arraycopy(k, 0, data, 8, 2);
        System.arraycopy(c, 0, data, 10, 2);
        data[12] = (byte) 0;
        data[13] = (byte) 0;
        data[14] = (byte) 0;
        data[15] = (byte) 0;
        data[16] = (byte) 0;
        data[17] = (byte) 0;
        data[18] = (byte) 0;
        data[19] = (byte) 0;
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString());
        beaconValue.setVersion(2);
        beaconValue.setValue(data);
        toFetchWriteV3.add(beaconValue);
    }

    /**
     * Accepts 3 to 17 characters, converts them through EddyStone.urlToBytes, and remembers the
     * text so updateBeacon can store it in mBeacon after a successful write.
     */
    private void setEddyStoneURL(String eddyStoneURL) {
        if (!isConnected()) {
            Logger.e("beacon未连接，不能更新参数");
            return;
        }
        if (TextUtils.isEmpty(eddyStoneURL) || eddyStoneURL.length() < 3 || eddyStoneURL.length() > 17) {
            Logger.e("非法的EddyStoneURL参数");
            return;
        }
        EddyStoneURL = eddyStoneURL;
        BeaconValue beaconValue = new BeaconValue();
        beaconValue.setUuid(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString());
        beaconValue.setVersion(2);
        byte[] url = EddyStone.urlToBytes(eddyStoneURL);
        beaconValue.setValue(url);
        toFetchWriteV3.add(beaconValue);

    }

    /**
     * Groups fields into at most four V2 writes: identity, mode/power/intervals, name and URL.
     * Each group is queued only when at least one of its fields is set, and the name only when it
     * differs from the beacon's current name.
     */
    private void writeValuesV2(ZalvaNiaConfig config) {
        if (config == null) {
            Logger.e("参数不能空");
            return;
        }

        errorCount = 0;
        errorLog = "";

        tempConfig = config;
        toFetchWriteV3 = new LinkedList<>();
        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();
        int devopub = config.getdevolMode();
        int autosleep = config.isAutoSleepEnable();
        int advmode = config.getAdvMode();
        int tx = Util.matchTXValueV3(config.getTxPower());
        int measurepower = config.getMeasuredPower();
        int advinterval = config.getAdIntervalMillis();
        int ibeaconinterval = config.getBatteryIntervalMillis();
        int eddystoneinterval = config.getTemperatureIntervalMillis();
        int acusticsinterval = config.getLightIntervalMillis();


        if (!TextUtils.isEmpty(uuid) || -10000 != major || -10000 != minor) {
            setUUIDMajorMinor(uuid, major, minor);
        }

        // The combined mode, power and interval write is skipped only when all nine values equal
        // -10000.
        if (!(-10000 == devopub && -10000 == autosleep && -10000 == advmode && -10000 == tx && -10000 == measurepower && -10000 == advinterval && -10000 == ibeaconinterval && -10000 == eddystoneinterval && -10000 == acusticsinterval)) {
            setModePowerInterval(devopub, autosleep, advmode, tx, measurepower, advinterval, ibeaconinterval, eddystoneinterval, acusticsinterval);
        }
        if (!TextUtils.isEmpty(config.getName()) && !config.getName().equals(mBeacon.getName())) {
            setName(config.getName());
        }

        if (!TextUtils.isEmpty(config.getUrl())) {
            setEddyStoneURL(config.getUrl());
        }

        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * Every V3 field goes to the single read-write characteristic as a message built by
     * Util.upload with an odd key. The beacon's notification echoes that key, which lets
     * updateBeacon copy the matching tempConfig fields. Paired fields (major/minor, the two sensor
     * intervals, device mode and advertising mode) take the missing half from mBeacon when only
     * one half is given.
     */
    private void writeValuesV3(ZalvaNiaConfig config) {
        if (config == null) {
            Logger.e("参数不能空");
            return;
        }

        errorCount = 0;
        errorLog = "";

        tempConfig = config;
        toFetchWriteV3 = new LinkedList<>();
        String uuid = config.getUuid();
        int major = config.getMajor();
        int minor = config.getMinor();
        String name = config.getName();

        // V3 converts tx power with Util.matchTXV3_NEW, while V1 and V2 use Util.matchTXValueV3.
        int tx = Util.matchTXV3_NEW(config.getTxPower());

        int measuredpower = config.getMeasuredPower();

        int txinveral = config.getAdIntervalMillis();
        int devopub = config.getdevolMode();

        int ibeaconinterval = config.getBatteryIntervalMillis();
        int eddystoneinterval = config.getTemperatureIntervalMillis();
        String url = config.getUrl();
        int advmodel = config.getAdvMode();


        if (!TextUtils.isEmpty(name)) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            StringBuilder bufname = new StringBuilder();
            bufname.append(name);
            // Same 16-byte NUL padding as V1, for example DemoTag followed by 9 NULs, before the
            // message is wrapped with key 0x0F.
            int jj = 16 - (bufname.toString().getBytes().length);
            for (int i = 0; i < jj; i++) {
                bufname.append("\0");
            }
            beaconValue.setValue(Util.upload((byte) 0x0F, bufname.toString().getBytes()));
            toFetchWriteV3.add(beaconValue);
        }
        if (!TextUtils.isEmpty(uuid)) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            try {
                byte[] bytes = Hex.decodeHex(uuid.replaceAll("-", "").toCharArray());
                beaconValue.setValue(Util.upload((byte) 0x05, bytes));
                toFetchWriteV3.add(beaconValue);
            } catch (DecoderException e) {
                errorCount++;
                e.printStackTrace();
            }

        }
        // Both values travel in one 4-byte message, major first and then minor, two bytes each.
        if (major != -10000 || minor != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            if (major == -10000) {
                major = mBeacon.getMajor();
                tempConfig.setMajor(major);
            }

            if (minor == -10000) {
                minor = mBeacon.getMinor();
                tempConfig.setMinor(minor);
            }

            byte[] j = Utils.inttobyte(major);
            byte[] n = Utils.inttobyte(minor);
            byte[] bytes = new byte[4];
            System.arraycopy(j, 0, bytes, 0, 2);
            System.arraycopy(n, 0, bytes, 2, 2);

            beaconValue.setValue(Util.upload((byte) 0x07, bytes));
            toFetchWriteV3.add(beaconValue);
        }
        if (tx != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) tx;
            beaconValue.setValue(Util.upload((byte) 0x0B, bytes));
            toFetchWriteV3.add(beaconValue);
        }
        if (measuredpower != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) measuredpower;
            beaconValue.setValue(Util.upload((byte) 0x09, bytes));
            toFetchWriteV3.add(beaconValue);
        }
        // The advertising interval is sent together with a second two-byte value that is always
        // 100.
        if (txinveral != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte y[] = Utils.inttobyte(txinveral);
            byte k[] = Utils.inttobyte(100);
            byte[] bytes = new byte[4];
            System.arraycopy(y, 0, bytes, 0, 2);
            System.arraycopy(k, 0, bytes, 2, 2);
            beaconValue.setValue(Util.upload((byte) 0x11, bytes));
            toFetchWriteV3.add(beaconValue);
        }
        if (ibeaconinterval != -10000 || eddystoneinterval != -10000) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            if (ibeaconinterval == -10000) {
                ibeaconinterval = mBeacon.getBatteryIntervalMillis();
                tempConfig.setBatteryIntervalMillis(ibeaconinterval);
            }

            if (eddystoneinterval == -10000) {
                eddystoneinterval = mBeacon.getTemperatureIntervalMillis();
                tempConfig.setTemperatureIntervalMillis(eddystoneinterval);
            }

            byte i[] = Utils.inttobyte(ibeaconinterval);
            byte y[] = Utils.inttobyte(eddystoneinterval);
            byte[] bytes = new byte[4];
            System.arraycopy(i, 0, bytes, 0, 2);
            System.arraycopy(y, 0, bytes, 2, 2);
            beaconValue.setValue(Util.upload((byte) 0x13, bytes));

            toFetchWriteV3.add(beaconValue);
        }
        if (!TextUtils.isEmpty(url)) {
            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);


            byte[] bytes = EddyStone.urlToBytes(url);
            beaconValue.setValue(Util.upload((byte) 0x17, bytes));

            toFetchWriteV3.add(beaconValue);
        }
        // Device mode and advertising mode share the two mode bytes, so either one being set
        // causes both bytes to be rebuilt from the beacon's current bytes.
        if (-10000 != devopub || -10000 != advmodel) {
            if (-10000 == devopub) {
                devopub = mBeacon.getDeviceMode();

                tempConfig.setdevolMode(devopub);
            }
            if (-10000 == advmodel) {
                advmodel = mBeacon.getAdvMode();

                tempConfig.setAdvMode(advmodel);
            }
            byte b1;
            byte b2;

            b1 = mBeacon.getModeByteHiegh();
            b2 = mBeacon.getModeByteLow();


            if (1 == devopub) {
                b2 = (byte) (b2 | 0x01);

            } else if (devopub == 0) {
                b2 = (byte) (b2 & 0xfe);
            }

            switch (advmodel) {

                case 0:
                    b2 = (byte) (b2 & 0xfb);
                    b2 = (byte) (b2 & 0xf7);

                    break;
                case 1:

                    b2 = (byte) (b2 | 0x04);
                    b2 = (byte) (b2 & 0xf7);
                    b2 = (byte) (b2 & 0xef);

                    break;
                case 2:
                    b2 = (byte) (b2 | 0x04);
                    b2 = (byte) (b2 & 0xf7);
                    b2 = (byte) (b2 | 0x10);
                    break;
                case 3:
                    b2 = (byte) (b2 & 0xfb);

                    b2 = (byte) (b2 | 0x08);

                    b2 = (byte) (b2 & 0xef);

                    break;
                case 4:
                    b2 = (byte) (b2 & 0xfb);

                    b2 = (byte) (b2 | 0x08);
                    b2 = (byte) (b2 | 0x10);


                    break;
                case 5:
                    b2 = (byte) (b2 | 0x04);

                    b2 = (byte) (b2 | 0x08);

                    break;
            }
            Logger.d("mode1:" + String.format("%02X", b2));

            BeaconValue beaconValue = new BeaconValue();
            beaconValue.setUuid(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString());
            beaconValue.setVersion(3);
            byte bytes[] = new byte[]{0, 0};
            bytes[0] = b1;
            bytes[1] = b2;
            // The computed bytes are stored in tempConfig so that the 0x0d confirmation copies
            // exactly what was sent into mBeacon.
            tempConfig.setModeByteHiegh(b1);
            tempConfig.setModeByteLow(b2);
            beaconValue.setValue(Util.upload((byte) 0x0D, bytes));
            toFetchWriteV3.add(beaconValue);
        }
        hasWriteBeacon = true;
        writeCharacteristicsV3();
    }

    /**
     * Dispatches by firmware generation; with an unknown generation nothing is queued and the
     * listener is never called.
     */
    public void writeBeacon(ZalvaNiaConfig config) {
        switch (version) {
            case V1:
                writeValuesV1(config);
                break;
            case V2:
                writeValuesV2(config);
                break;
            case V3:

                writeValuesV3(config);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a fixed profile and derives major and minor from the last four bytes of the MAC
     * address. For AA:BB:12:34:56:78, major is 0x1234 = 4660 and minor is 0x5678 = 22136. The
     * split needs a colon-separated address with six parts.
     */
    public void setDefault() {
        ZalvaNiaConfig config = new ZalvaNiaConfig();
        config.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        config.setName("DemoTag");
        String[] macParts = mBeacon.getMacAddress().split(":");
        config.setMajor(Integer.parseInt(macParts[2] + macParts[3], 16));
        config.setMinor(Integer.parseInt(macParts[4] + macParts[5], 16));
        config.setdevolMode(0);
        config.setMeasuredPower(-65);
        config.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
        config.setAdIntervalMillis(800);
        config.setBatteryIntervalMillis(0);
        config.setTemperatureIntervalMillis(0);
        writeBeacon(config);
    }

    /**
     * Sends the head of toFetchWriteV3 after 50 ms. The receiver calls this method again once that
     * write is settled, so the queue drains one write at a time. A missing characteristic counts
     * as an error and the next entry is tried at once. An empty queue ends the batch and reports
     * SUCCESS only when errorCount is 0.
     */
    private void writeCharacteristicsV3() {
        if (!this.toFetchWriteV3.isEmpty()) {
            final BeaconValue beaconValue = this.toFetchWriteV3.remove();
            // Version-3 entries all target the read-write characteristic; the other entries carry
            // their own characteristic UUID.
            if (3 == beaconValue.getVersion()) {
                currentCharacteristic = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
            } else {
                currentCharacteristic = getBleGattCharacteristic(UUID.fromString(beaconValue.getUuid()));
            }
            if (currentCharacteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentCharacteristic.setValue(beaconValue.getValue());
                        // The label passed to IBle is the first byte of the value as text, which
                        // on V3 is the message key.
                        getIble().requestWriteCharacteristic(mDeviceAddress, currentCharacteristic, BRTBeacons.toString(new byte[]{beaconValue.getValue()[0]}));
                    }
                }, 50);
            } else {
                errorCount++;
                writeCharacteristicsV3();
            }
        } else {

            hasWriteBeacon = false;
            if (mListener != null)
                mListener.onBeaconWrite(mBeacon, errorCount == 0 ? SUCCESS : FAILURE);
        }
    }

    /**
     * hasReadBeacon routes incoming values to initBeacon, needReadBeacon parks a read until
     * authentication succeeds, and hasCheckAppKey records that a key has been sent.
     */
    public boolean hasReadBeacon = false;
    public boolean needReadBeacon = false;
    public boolean hasCheckAppKey = false;

    /**
     * Waits 800 ms, then starts a full read. If a key check is still pending, needReadBeacon asks
     * the authentication handlers to start the read later. If there was no key check and no
     * authentication, error 19 is reported, and the read is parked only when a listener exists.
     */
    public void readBeacon() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasCheckAppKey || mAuthentication) {
                    if (hasCheckAppKey && !mAuthentication) {
                        needReadBeacon = true;
                        return;
                    }
                    // V1/V2 read characteristics one by one, while V3 sends message-ID requests;
                    // both queues are refilled so that every field is read again.
                    needReadBeacon = false;
                    switch (version) {
                        case V1:
                        case V2:
                            hasReadBeacon = true;
                            toFetch.clear();
                            toFetch.addAll(BeaconCharas.values());
                            readCharacteristics();
                            break;
                        case V3:
                            hasReadBeacon = true;
                            toFetchV3.clear();
                            toFetchV3.addAll(BrightMsgID.MsgIDs);
                            readCharacteristicsV3();
                            break;
                        default:
                            break;
                    }
                } else {
                    if (mListener != null) {
                        needReadBeacon = true;
                        BRTThrowable throwable = new BRTThrowable("需要验证APPKEY，验证未通过。", 19);
                        mListener.onError(throwable);
                    }
                }
            }
        }, 800);
    }

    /**
     * Parses one received value into mBeacon. On V3 the notice characteristic carries a key byte,
     * a length byte and a payload, where the length counts the two header bytes; on V1/V2 the
     * characteristic UUID alone says which field the value holds. A null value is ignored.
     */
    public void initBeacon(String uuid, byte[] value) {
        if (value == null) return;
        if (uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID.toString().toUpperCase())) {
            if (value.length < 2) return;
            byte key = value[0];
            byte mlen = value[1];
            int len = Utils.byte2Int(new byte[]{mlen});//字节长度
            // Rejects lengths above 18, below 2, or longer than the value. data has len bytes but
            // only len - 2 payload bytes are copied, so for the value {0x06, 6, a, b, c, d} data
            // holds a, b, c, d followed by two zeros.
            if (len > 18 || mlen < 0 || len < 2 || len > value.length) return;
            byte[] data = new byte[len];
            System.arraycopy(value, 2, data, 0, len - 2);
            switch (key) {
                case 0x01:
                    // Big-endian 16-bit values: the bytes 0x01 and 0x02 give 0x0102 = 258.
                    int hardwareType = (data[0] << 8) & 0xff00 | (data[1] & 0xff);
                    int firmwareNum = (data[2] << 8) & 0xff00 | (data[3] & 0xff);
                    mBeacon.setHardwareType(hardwareType);
                    mBeacon.setFirmwareNum(firmwareNum);
                    break;
                case 0x02://battery/temperature
                    int battery = Utils.byte2Int(new byte[]{data[0]});
                    mBeacon.setBattery(battery);
                    int temperature = Utils.byte2Int(new byte[]{data[1]});
                    mBeacon.setTemperature(temperature);
                    break;
                case 0x04://uuid
                    byte[] dataUUID = new byte[16];
                    System.arraycopy(data, 0, dataUUID, 0, 16);
                    String serialNumber = new String(Hex.encodeHex(dataUUID));
                    mBeacon.setUuid(serialNumber);
                    break;
                case 0x06://major/minor
                    byte[] major = new byte[2];
                    System.arraycopy(data, 0, major, 0, 2);
                    int major0 = Utils.byte2Int(major);
                    mBeacon.setMajor(major0);
                    byte[] minor = new byte[2];
                    System.arraycopy(data, 2, minor, 0, 2);
                    int minor0 = Utils.byte2Int(minor);
                    mBeacon.setMinor(minor0);
                    break;
                case 0x08://测量功率
                    // Subtracting 256 turns a reading of 191 into -65; the V1 and V2 branches
                    // below use the same offset.
                    int dd = Utils.byte2Int(new byte[]{data[0]}) - 256;
                    mBeacon.setMeasuredPower(dd);
                    break;
                case 0x0a:
                    int txpower = Utils.byte2Int(new byte[]{data[0]});
                    mBeacon.setTxPower(Util.matchTXValueV3_NEW(txpower));
                    break;
                case 0x0c:
                    // Decodes the advertising mode from bits 0x04, 0x08 and 0x10 of the low byte,
                    // the reverse of the bit patterns set when writing. For example, 0x15 has 0x04
                    // and 0x10 set and 0x08 clear, which gives mode 2. Bit 0x01 is the device
                    // mode.
                    int workmode = data[1] & 0x01;
                    int pub = data[1] & 0x04;
                    int silence = data[1] & 0x08;
                    int sleep = data[1] & 0x10;
                    int mode;
                    if (pub == 0x00 && silence == 0x00) {
                        mode = 0x00;
                    } else if (pub != 0x00 && silence == 0x00 && sleep == 0x00) {
                        mode = 0x01;
                    } else if (pub != 0x00 && silence == 0x00) {
                        mode = 0x02;
                    } else if (pub == 0x00 && silence != 0x00 && sleep == 0x00) {
                        mode = 0x03;
                    } else if (pub == 0x00 && silence != 0x00 && sleep != 0x00) {
                        mode = 0x04;
                    } else if (pub != 0x00 && silence != 0x00) {
                        mode = 0x05;
                    } else {
                        mode = 0x00;
                    }
                    mBeacon.setAdvMode(mode);
                    mBeacon.setDeviceMode(workmode);
                    mBeacon.setModeByteHiegh(data[0]);
                    mBeacon.setModeByteLow(data[1]);
                    break;

                case 0x0e://name
                    String localname = new String(data);
                    mBeacon.setName(Util.MatchCode(localname));
                    break;
                case 0x10://广播间隔
                    byte[] rsv = new byte[2];
                    System.arraycopy(data, 0, rsv, 0, 2);
                    int uploadcircle = Utils.byte2Int(rsv);
                    mBeacon.setAdIntervalMillis(uploadcircle);
                    break;
                case 0x12://传感器数据上报周期
                    int batteryCircle = Utils.byte2Int(new byte[]{data[0], data[1]});
                    mBeacon.setBatteryIntervalMillis(batteryCircle);
                    int eddystoneCircle = Utils.byte2Int(new byte[]{data[2], data[3]});
                    mBeacon.setTemperatureIntervalMillis(eddystoneCircle);
                    break;

                case 0x14:
                    break;
                case 0x16://URL
                    // The URL is taken only from a notification of at least 18 bytes; shorter ones
                    // leave the stored URL unchanged.
                    if (value.length >= 18) {
                        String url = new String(data);
                        mBeacon.setUrl(Util.MatchCode(url));
                    }
                    break;
            }

        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {
            // The V2 identity value must be the full 20 bytes, using the same offsets that
            // setUUIDMajorMinor writes.
            if (value.length >= 20) {
                byte[] dataUUID = new byte[16];
                System.arraycopy(value, 0, dataUUID, 0, 16);
                String serialNumber = new String(Hex.encodeHex(dataUUID));
                mBeacon.setUuid(serialNumber);

                byte[] major = new byte[2];
                System.arraycopy(value, 16, major, 0, 2);
                int major0 = Utils.byte2Int(major);
                mBeacon.setMajor(major0);
                byte[] minor = new byte[2];
                System.arraycopy(value, 18, minor, 0, 2);
                int minor0 = Utils.byte2Int(minor);
                mBeacon.setMinor(minor0);
            }

        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString().toUpperCase())) {
            // Reads the same 12 leading bytes that setModePowerInterval writes: the two mode
            // bytes, tx, measured power and four two-byte intervals.
            if (value.length < 12) return;
            int txpower1 = Utils.byte2Int(new byte[]{value[2]});
            mBeacon.setTxPower(Util.matchTXValueV3(txpower1));
            int dd1 = Utils.byte2Int(new byte[]{value[3]}) - 256;
            mBeacon.setMeasuredPower(dd1);
            int plan_broadcast = Utils.byte2Int(new byte[]{value[4], value[5]});
            mBeacon.setAdIntervalMillis(plan_broadcast);
            int ibeacon_broadcast = Utils.byte2Int(new byte[]{value[6], value[7]});
            mBeacon.setBatteryIntervalMillis(ibeacon_broadcast);
            int eddystone_broadcast = Utils.byte2Int(new byte[]{value[8], value[9]});
            mBeacon.setTemperatureIntervalMillis(eddystone_broadcast);
            int acustics_broadcast = Utils.byte2Int(new byte[]{value[10], value[11]});
            mBeacon.setLightIntervalMillis(acustics_broadcast);
            int autosleep1 = value[1] & 0x02;
            mBeacon.setAutoSleep(autosleep1);
            int pub = value[1] & 0x04;
            int silence = value[1] & 0x08;
            int sleep = value[1] & 0x10;
            int mode;
            if (pub == 0x00 && silence == 0x00) {
                mode = 0x00;
            } else if (pub != 0x00 && silence == 0x00 && sleep == 0x00) {
                mode = 0x01;
            } else if (pub != 0x00 && silence == 0x00) {
                mode = 0x02;
            } else if (pub == 0x00 && silence != 0x00 && sleep == 0x00) {
                mode = 0x03;
            } else if (pub == 0x00 && silence != 0x00 && sleep != 0x00) {
                mode = 0x04;
            } else if (pub != 0x00 && silence != 0x00) {
                mode = 0x05;
            } else {
                mode = 0x00;
            }
            int workmode1 = value[1] & 0x01;
            mBeacon.setAdvMode(mode);
            mBeacon.setDeviceMode(workmode1);
            mBeacon.setModeByteHiegh(value[0]);
            mBeacon.setModeByteLow(value[1]);
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            String localname1 = new String(value);
            mBeacon.setName(Util.MatchCode(localname1));
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString().toUpperCase())) {
            // Byte 18 gives how many leading bytes hold the URL text; a count larger than the
            // value is ignored.
            if (value.length > 18) {
                int block_len = value[18] & (0xff);
                if (block_len > value.length) return;
                byte[] blockArray = new byte[block_len];
                System.arraycopy(value, 0, blockArray, 0, block_len);
                String url = new String(blockArray);
                mBeacon.setUrl(Util.MatchCode(url));
            }
        } else if (uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID.toString().toUpperCase())) {
            if (value.length < 4) return;
            int hardwareType1 = Utils.byte2Int(new byte[]{value[0], value[1]});
            int firmwareNum1 = Utils.byte2Int(new byte[]{value[2], value[3]});
            mBeacon.setHardwareType(hardwareType1);
            mBeacon.setFirmwareNum(firmwareNum1);
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_SENSOR_UUID.toString().toUpperCase())) {
            if (value.length < 4) return;

            int bat = Utils.byte2Int(new byte[]{value[0]});
            int tem = Utils.byte2Int(new byte[]{value[1]});
            int lit = Utils.byte2Int(new byte[]{value[2], value[3]});
            mBeacon.setBattery(bat);
            mBeacon.setTemperature(tem);
            mBeacon.setLight(lit);

        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {
            String localname1 = new String(value);
            mBeacon.setName(Util.MatchCode(localname1));
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString().toUpperCase())) {

            int major0 = Utils.byte2Int(value);
            mBeacon.setMajor(major0);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString().toUpperCase())) {

            int minor0 = Utils.byte2Int(value);
            mBeacon.setMinor(minor0);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {

            String serialNumber = new String(Hex.encodeHex(value));
            mBeacon.setUuid(serialNumber);
        } else if (uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID.toString().toUpperCase())) {
            if (value == null) {
                mBeacon.setHardwareType(0);
                mBeacon.setFirmwareNum(0);
                return;
            }
            // V1 version data needs at least 3 bytes: a signed one-byte hardware type followed by
            // a big-endian two-byte firmware number. Anything shorter sets both to 0.
            if (value.length <= 2) {
                mBeacon.setHardwareType(0);
                mBeacon.setFirmwareNum(0);
                return;
            }
            int hardwareType = (value[0]);
            int firmwareNum = (value[1] << 8) & 0xff00 | (value[2] & 0xff);
            mBeacon.setHardwareType(hardwareType);
            mBeacon.setFirmwareNum(firmwareNum);

        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString().toUpperCase())) {

            int dd = Utils.byte2Int(value) - 256;
            mBeacon.setMeasuredPower(dd);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString().toUpperCase())) {

            int txpower = Utils.byte2Int(value);
            mBeacon.setTxPower(Util.matchTXValue(txpower));
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString().toUpperCase())) {

            int uploadcircle = Utils.byte2Int(value);
            mBeacon.setAdIntervalMillis(uploadcircle);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERY_UUID.toString().toUpperCase())) {

            int battery = Utils.byte2Int(value);
            mBeacon.setBattery(battery);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID.toString().toUpperCase())) {
            int temperature = Utils.byte2Int(value);
            mBeacon.setTemperature(temperature);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID.toString().toUpperCase())) {
            int batteryCircle = Utils.byte2Int(value);
            mBeacon.setBatteryIntervalMillis(batteryCircle);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID.toString().toUpperCase())) {
            int eddystoneCircle = Utils.byte2Int(value);
            mBeacon.setTemperatureIntervalMillis(eddystoneCircle);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID.toString().toUpperCase())) {
            int extendCircle = Utils.byte2Int(value);
            mBeacon.setLightIntervalMillis(extendCircle);

        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString().toUpperCase())) {
            int devoModepubEnabled = Utils.byte2Int(value);
            mBeacon.setDeviceMode(devoModepubEnabled);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID.toString().toUpperCase())) {
            int autoSleepEnabled = Utils.byte2Int(value);
            mBeacon.setAutoSleep(autoSleepEnabled);
        }

    }

    /**
     * Uploads firmware block by block. Each successful write triggers onSuccess, which calls this
     * method again with firmwareBlock.next(), and a null payload ends the upload with onFinish.
     * The sleep, 60 ms between blocks and 1500 ms before the last one, blocks the calling thread.
     */
    final void progressWriteBlock(FirmwareBlock firmwareBlock, final ZalvaNiaFirmWareUpdateListener updateListener) {
        byte[] bytes = firmwareBlock.getBytes();
        Log.i("bbcfg", "写入数据======>" + ByteToHex(bytes));
        try {
            if (firmwareBlock.isLastBlock()) {
                Thread.sleep(1500);
            } else {
                Thread.sleep(60);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The end of the upload is reported only to a non-null listener; the return sits inside
        // that inner check.
        if (bytes == null)
            if (updateListener != null) {
                updateListener.onFinish();
                return;
            }

        writeBlock(bytes, new WriteCallback() {
            @Override
            public void onError(BRTThrowable error) {
                if (updateListener != null) {
                    updateListener.onError(error);
                }
            }

            @Override
            public void onSuccess() {
                progressWriteBlock(firmwareBlock.next(), updateListener);
            }

            // On V2 a notification from the block characteristic is read as text and reported to
            // the connection listener as error -4.
            @Override
            public void onCharacteristicChanged(String UUID, byte[] value) {
                if (UUID.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID.toString().toUpperCase())) {
                    if (mListener != null) {
                        mListener.onError(new BRTThrowable(new String(value), -4));
                        Logger.e(new String(value));
                    }

                }
            }

        });
    }

    /**
     * Two upper-case hex digits per byte, for example {0x0A, 0xFF} gives "0AFF"; a null array
     * gives null and an empty one gives an empty string.
     */
    public String ByteToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String hashtext = "";
        for (int i = 0; i < bytes.length; i++) {
            String s = Integer.toHexString(0xff & bytes[i]);
            if (s.length() == 1) {
                s = "0" + s;
            }
            hashtext += s.toUpperCase();
        }
        return hashtext;
    }

    /**
     * Sends one firmware block to the characteristic chosen by wareType. On V3 the block is
     * wrapped by Util.encodeMsg with key 0x19, the data-packet key the notification handler
     * forwards to the callback; the other generations send the raw bytes.
     */
    private void writeBlock(byte[] data, WriteCallback mCallback) {
        if (!isConnected()) {
            Logger.w("设备未连接，不能更新固件");
            if (mCallback != null) mCallback.onError(new BRTThrowable("", -2));
            return;
        }
        UUID uuid = null;
        if (wareType == 2) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 1) {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else if (wareType == 3) {
            uuid = BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID;
        }
        BleCharacteristic character = getBleGattCharacteristic(uuid);
        if (character == null) {
            mCallback.onError(new BRTThrowable("writeBlock-写入失败固件(null == character)", -3));
            return;
        }
        if (data == null) {
            mCallback.onError(new BRTThrowable("writeBlock-写入失败固件(null == bytes)", -3));
            return;
        }
        this.mWriteCallback = mCallback;
        if (version == Version.V3) {
            character.setValue(Util.encodeMsg((byte) 0x19, data));
        } else {
            character.setValue(data);
        }
        getIble().requestWriteCharacteristic(mDeviceAddress, character, "writeBlock");
    }

    /**
     * If the link is down, this starts connecting instead of writing, and displayGattServices
     * sends the key once discovery completes. hasCheckAppKey is set only after the key has
     * decoded.
     */
    private void writeAPPKEY(String appkey, BleCharacteristic ble) {
        if (!isConnected()) {
            connect();
            return;
        }
        try {
            byte[] bytes = Hex.decodeHex(appkey.toCharArray());
            ble.setValue(bytes);
            hasCheckAppKey = true;
            getIble().requestWriteCharacteristic(mDeviceAddress, ble, "验证APPKEY");
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the key in a message with key 0x03, the key the notification handler waits for. Unlike
     * writeAPPKEY, hasCheckAppKey is set before decoding, so it is set even when decoding fails.
     */
    private void writeAPPKEYV3(String appkey, BleCharacteristic ble) {
        if (!isConnected()) {
            connect();
            return;
        }
        try {
            hasCheckAppKey = true;
            byte[] bytes = Hex.decodeHex(appkey.toCharArray());
            byte[] data = Util.upload((byte) 0x03, bytes);
            ble.setValue(data);
            getIble().requestWriteCharacteristic(mDeviceAddress, ble, "验证APPKEY");
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases the UUID to match the AllCharas keys; it returns null for a characteristic the
     * device did not expose.
     */
    final BleCharacteristic getBleGattCharacteristic(UUID uuid) {
        return AllCharas.get(uuid.toString().toUpperCase());
    }

    final IBle getIble() {
        return iBle;
    }

    /**
     * These tests compare exact strings, so callers must pass UUIDs that are already upper-cased,
     * as the receiver and displayGattServices do.
     */
    private boolean isAuthSeedCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_CHARACTERISTIC_KEY_UUID.toString().toUpperCase());
    }

    private boolean isAuthSeedCharacteristicV2(String uuid) {
        return uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_KEY_UUID.toString().toUpperCase());
    }

    private boolean isAuthSeedCharacteristicV3(String uuid) {
        return uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID.toString().toUpperCase());
    }

    private boolean isBlockCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID.toString().toUpperCase());
    }

    private boolean isBlockCharacteristicV2(String uuid) {
        return uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID.toString().toUpperCase());
    }

    private boolean isNotifyCharacteristicV1(String uuid) {
        return uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID.toString().toUpperCase());
    }

    /**
     * Accepts exactly 32 hex digits in either case; the key is neither stored in preferences nor
     * sent to the beacon until the next authentication.
     */
    public void setAppKey(String string) {
        if (!TextUtils.isEmpty(string) && string.matches("[0-9a-fA-F]{32}")) {
            this.APPKEY = string;
        } else {
            Logger.e("非法的APPKEY参数");
        }
    }

    /**
     * Registers the receiver only once and then asks IBle to connect; discovery and authentication
     * follow from the broadcasts, not from this call.
     */
    public void connect() {
        if (isConnected()) return;
        try {
            if (!mRegisterReceiver) {
                mContext.registerReceiver(mBleReceiver, BleService.makeIntentFilter());
                mRegisterReceiver = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getIble().requestConnect(mDeviceAddress);
    }

    /**
     * Does nothing unless the receiver is registered; the disconnect broadcast that follows runs
     * onDeviceDisconnected, which unregisters the receiver.
     */
    public void disconnect() {
        if (!mRegisterReceiver) return;

        getIble().disconnect(mDeviceAddress);
    }

    /**
     * Requests the next read after 50 ms, and the characteristic_read broadcast calls this method
     * again. Once the queue is empty the read ends with onBeaconRead; a null entry stops the chain
     * without that callback.
     */
    private void readCharacteristics() {
        if (!toFetch.isEmpty()) {
            final BleCharacteristic characteristic = toFetch.remove();
            if (characteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIble().requestReadCharacteristic(mDeviceAddress, characteristic);
                    }
                }, 50);
            }
        } else {

            hasReadBeacon = false;
            if (mListener != null) mListener.onBeaconRead(mBeacon);
        }
    }

    /**
     * Sends the next message ID with no payload after 50 ms; the notification that answers it
     * calls this method again. If the read-write characteristic is missing, the entry is consumed
     * and the chain stops without onBeaconRead.
     */
    private void readCharacteristicsV3() {
        if (!toFetchV3.isEmpty()) {
            final Byte b = toFetchV3.remove();
            final BleCharacteristic characteristic = getBleGattCharacteristic(BrightMsgID.BRT_CHARACTERISTIC_READ_WRTITE_UUID);
            if (characteristic != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = Util.upload((byte) b, null);
                        characteristic.setValue(data);
                        getIble().requestWriteCharacteristic(mDeviceAddress, characteristic, Util.byte2String(b));
                    }
                }, 50);
            }


        } else {

            hasReadBeacon = false;
            if (mListener != null) mListener.onBeaconRead(mBeacon);
        }
    }

    /**
     * Confirms a write by copying values from tempConfig into mBeacon, not from the device's
     * reply, so tempConfig must hold the full intended values for every field that was queued.
     */
    public void updateBeacon(String uuid, byte[] value) {
        if (uuid.equals(BrightMsgID.BRT_CHARACTERISTIC_READ_NOTICE_UUID.toString().toUpperCase())) {
            if (value.length >= 2) {
                byte key = value[0];
                byte mlen = value[1];
                int len = Utils.byte2Int(new byte[]{mlen}) - 2;//字节长度
                // Here the length has the two header bytes removed, unlike in initBeacon: the
                // value {0x07, 6, a, b, c, d} gives len 4, and the message is dropped if that many
                // bytes are not present.
                if (len > 18 || len < 0 || len > value.length - 2) return;
                byte[] data = new byte[len];
                System.arraycopy(value, 2, data, 0, len);

                switch (key) {
                    case 0x05://uuid
                        mBeacon.setUuid(tempConfig.getUuid());
                        break;
                    case 0x07://major/minor
                        mBeacon.setMinor(tempConfig.getMinor());
                        mBeacon.setMajor(tempConfig.getMajor());
                        break;
                    case 0x09:
                        mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
                        break;
                    case 0x0b:

                        mBeacon.setTxPower(tempConfig.getTxPower());
                        break;
                    case 0x0d:
                        mBeacon.setAdvMode(tempConfig.getAdvMode());
                        mBeacon.setDeviceMode(tempConfig.getdevolMode());
                        mBeacon.setModeByteHiegh(tempConfig.getModeByteHiegh());
                        mBeacon.setModeByteLow(tempConfig.getModeByteLow());
                        break;

                    case 0x0f://name
                        mBeacon.setName(tempConfig.getName());
                        break;
                    case 0x11:

                        mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());
                        break;
                    case 0x13://传感器数据上报周期

                        mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
                        mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
                        break;

                    case 0x17://URL
                        mBeacon.setUrl(tempConfig.getUrl());
                        break;

                }
            }

        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {

            mBeacon.setUuid(tempConfig.getUuid());
            mBeacon.setMajor(tempConfig.getMajor());
            mBeacon.setMinor(tempConfig.getMinor());
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {

            mBeacon.setName(tempConfig.getName());
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_POWERANDINTERVAL_UUID.toString().toUpperCase())) {
            // The shared V2 write carries every power and interval field, so all of them are
            // copied, while the three mode fields are copied only when the config set them.
            mBeacon.setTxPower((tempConfig.getTxPower()));
            mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
            mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());

            mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
            mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
            mBeacon.setLightIntervalMillis(tempConfig.getLightIntervalMillis());

            if (tempConfig.isAutoSleepEnable() != -10000) mBeacon.setAutoSleep(tempConfig.isAutoSleepEnable());
            if (tempConfig.getAdvMode() != -10000) mBeacon.setAdvMode(tempConfig.getAdvMode());
            if (tempConfig.getdevolMode() != -10000) mBeacon.setDeviceMode(tempConfig.getdevolMode());
        } else if (uuid.equals(BrightUuidV2.BRT_CHARACTERISTIC_DEFAULT_UUID.toString().toUpperCase())) {

            mBeacon.setUrl(EddyStoneURL);
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_NAME_UUID.toString().toUpperCase())) {

            mBeacon.setName(tempConfig.getName());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MAJOR_UUID.toString().toUpperCase())) {

            mBeacon.setMajor(tempConfig.getMajor());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MINOR_UUID.toString().toUpperCase())) {

            mBeacon.setMinor(tempConfig.getMinor());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_UUID_UUID.toString().toUpperCase())) {

            mBeacon.setUuid(tempConfig.getUuid());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_MEASUREDPOWER_UUID.toString().toUpperCase())) {

            mBeacon.setMeasuredPower(tempConfig.getMeasuredPower());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXPOWER_UUID.toString().toUpperCase())) {

            mBeacon.setTxPower(tempConfig.getTxPower());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TXINTERVAL_UUID.toString().toUpperCase())) {

            mBeacon.setAdIntervalMillis(tempConfig.getAdIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERY_UUID.toString().toUpperCase())) {

            mBeacon.setBattery(tempConfig.getAdIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID.toString().toUpperCase())) {

            mBeacon.setTemperature(tempConfig.getTemperatureIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID.toString().toUpperCase())) {

            mBeacon.setBatteryIntervalMillis(tempConfig.getBatteryIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID.toString().toUpperCase())) {

            mBeacon.setTemperatureIntervalMillis(tempConfig.getTemperatureIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID.toString().toUpperCase())) {
            mBeacon.setLightIntervalMillis(tempConfig.getLightIntervalMillis());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID.toString().toUpperCase())) {
            mBeacon.setDeviceMode(tempConfig.getdevolMode());
        } else if (uuid.equals(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID.toString().toUpperCase())) {
            mBeacon.setAutoSleep(tempConfig.isAutoSleepEnable());
        }

    }

    /**
     * Posts the beacon's current settings from a new thread; the MAC AA:BB:CC:DD:EE:FF becomes the
     * id aabbccddeeff. The reply counts as success only when it is JSON whose code is 200, and any
     * other outcome is only logged.
     */
    private void uploadBeaconInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BRTHttpRequest httpRequest = new BRTHttpRequest(mContext);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("id", mDeviceAddress.replaceAll(":", "").toLowerCase()));
                params.add(new BasicNameValuePair("appkey", APPKEY));
                params.add(new BasicNameValuePair("name", mBeacon.getName()));
                params.add(new BasicNameValuePair("uuid", mBeacon.getUuid()));
                params.add(new BasicNameValuePair("major", String.valueOf(mBeacon.getMajor())));
                params.add(new BasicNameValuePair("minor", String.valueOf(mBeacon.getMinor())));
                params.add(new BasicNameValuePair("measuredPower", String.valueOf(mBeacon.getMeasuredPower())));
                params.add(new BasicNameValuePair("intervalMillis", String.valueOf(mBeacon.getAdIntervalMillis())));
                params.add(new BasicNameValuePair("tx", String.valueOf(Util.matchTXValueV3(mBeacon.getTxPower()))));
                params.add(new BasicNameValuePair("led", "0"));

                params.add(new BasicNameValuePair("pattern", String.valueOf(mBeacon.getDeviceMode())));
                params.add(new BasicNameValuePair("temperature", String.valueOf(mBeacon.getTemperature())));
                params.add(new BasicNameValuePair("electricity", String.valueOf(mBeacon.getBattery())));

                params.add(new BasicNameValuePair("hardwareType", String.valueOf(mBeacon.getHardwareType())));
                params.add(new BasicNameValuePair("firmwareNum", String.valueOf(mBeacon.getFirmwareNum())));

                params.add(new BasicNameValuePair("lng", "0"));
                params.add(new BasicNameValuePair("lat", "0"));
                params.add(new BasicNameValuePair("addr", ""));
                String url = "https://sdk.vendor.example/rest/analyse/insertDeviceInfo";
                String json = httpRequest.requestHttpPost(url, params);
                try {
                    if (!TextUtils.isEmpty(json) && new JSONObject(json).getInt("code") == 200) {
                        Logger.i("commit beacon value successful");
                    } else {
                        Logger.i("commit beacon value failed " + json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With an unknown generation, the listener is called at once on the caller's thread with
     * needUpdate false; otherwise the lookup runs on a new thread and the listener is called
     * there. V1 sends the hardware type in decimal and later generations as four hex digits, so
     * 258 becomes "0102". needUpdate is set only when the server reports a higher firmware number,
     * so an empty or unparsable reply never asks for an update.
     */
    public void checkBeaconFirmWare(final ZalvaNiaUpdateListener updateListener) {
        if (version == Version.UNKNOWN) {
            Hardware hardware = new Hardware();
            hardware.setNeedUpdate(false);
            updateListener.onFirmWareUpdate(hardware);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                String h = "";
                if (version == Version.V1) {
                    h = h + mBeacon.getHardwareType();
                } else {
                    h = String.format("%02x%02x", (byte) (mBeacon.getHardwareType() >> 8 & 0xFF), (byte) (mBeacon.getHardwareType() & 0xFF));
                }
                params.add(new BasicNameValuePair("hardwareType", h));
                params.add(new BasicNameValuePair("firmwareNum", "" + mBeacon.getFirmwareNum()));
                String url = "https://sdk.vendor.example/rest/version/deviceVersion";
                String json = new BRTHttpRequest(mContext).requestHttpPost(url, params);
                Hardware hardware = new Hardware();
                if (!TextUtils.isEmpty(json)) {
                    JSONObject o;
                    int firmwareNum = 0;
                    String firmwareAUrl = null, firmwareBUrl = null;
                    try {
                        o = new JSONObject(json);
                        if (!o.isNull("firmwareNum"))
                            firmwareNum = o.getInt("firmwareNum");
                        if (!o.isNull("firmwareBUrl"))
                            firmwareBUrl = o.getString("firmwareBUrl");
                        if (!o.isNull("firmwareAUrl"))
                            firmwareAUrl = o.getString("firmwareAUrl");
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    hardware.setFirmwareNum(firmwareNum);
                    hardware.setFirmwareAUrl(firmwareAUrl);
                    hardware.setFirmwareBUrl(firmwareBUrl);
                    hardware.setHardwareType(mBeacon.getHardwareType());
                    if (mBeacon.getFirmwareNum() < firmwareNum) {
                        hardware.setNeedUpdate(true);
                    }
                }
                if (updateListener != null) updateListener.onFirmWareUpdate(hardware);
            }
        }).start();

    }

    /**
     * A null hardware returns silently, and one that needs no update is reported as error 4. V1
     * downloads the A URL and the later generations the B URL. The shared FirmwareUpdate instance
     * for that generation number receives this connection and drives the upload, and its callbacks
     * are forwarded to the listener unchanged.
     */
    public void updateBeaconFirmWare(Hardware hardware, final ZalvaNiaFirmWareUpdateListener updateListener) {

        if (hardware == null) return;
        if (!hardware.isNeedUpdate()) {
            updateListener.onError(new BRTThrowable("当前为最新固件，不需要更新。", 4));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                if (version == Version.V1) {
                    url = hardware.getFirmwareAUrl();
                } else {
                    url = hardware.getFirmwareBUrl();
                }
                FirmwareUpdate firmwareUpdate = FirmwareUpdate.getSingleInstance(Version.V3 == version ? 3 : version == Version.V2 ? 2 : 1);
                firmwareUpdate.connect(url, new FirmwareUpdateListener() {
                    @Override
                    public void onStart() {
                        updateListener.onStart();
                    }

                    @Override
                    public void onError(BRTThrowable throwable) {
                        updateListener.onError(throwable);
                    }

                    @Override
                    public void onFinish() {
                        updateListener.onFinish();
                    }

                    @Override
                    public void onProgressChange(int block) {
                        updateListener.onProgressChange(block);
                    }

                }, ZalvaNiaConnection.this);

            }
        }).

                start();
    }

}
