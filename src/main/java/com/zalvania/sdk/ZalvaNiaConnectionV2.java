/*
 * Manages one BLE session with a single beacon: it opens a GATT link, learns the device's protocol
 * generation, runs an initialization batch that may include an app key check, and then turns read,
 * write, raw-write and firmware-update requests into command batches. GATT callbacks arrive on a
 * binder thread and are routed to the single active BeaconCommand. Command outcomes and link
 * events are posted as message codes to mHandler, which handles them one at a time and notifies
 * the ZalvaNiaConnectionListener. Connect and service discovery set the shared state
 * (bluetoothGatt, bleGatt, initSuccess, mActiveCommand), and closeGatt clears it. Callers must
 * call connect and wait for the CONNECTED state before reading or writing.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvania.sdk.ble.BeaconCommand;
import com.zalvania.sdk.ble.BleGatt;
import com.zalvania.sdk.ble.CommandBatch;
import com.zalvania.sdk.ble.v1.ReadAdIntervalV1;
import com.zalvania.sdk.ble.v1.ReadAppKeyV1;
import com.zalvania.sdk.ble.v1.ReadAutoSleepV1;
import com.zalvania.sdk.ble.v1.ReadBatteryIntervalV1;
import com.zalvania.sdk.ble.v1.ReadBatteryV1;
import com.zalvania.sdk.ble.v1.ReadDeviceModeV1;
import com.zalvania.sdk.ble.v1.ReadLightV1;
import com.zalvania.sdk.ble.v1.ReadMajorV1;
import com.zalvania.sdk.ble.v1.ReadMeasuredPowerV1;
import com.zalvania.sdk.ble.v1.ReadMinorV1;
import com.zalvania.sdk.ble.v1.ReadNameV1;
import com.zalvania.sdk.ble.v1.ReadTemperatureV1;
import com.zalvania.sdk.ble.v1.ReadTxPowerV1;
import com.zalvania.sdk.ble.v1.ReadUuidV1;
import com.zalvania.sdk.ble.v1.ReadVersionV1;
import com.zalvania.sdk.ble.v1.FirmwareStartV1;
import com.zalvania.sdk.ble.v1.FirmwareWriteV1;
import com.zalvania.sdk.ble.v1.SetAdIntervalV1;
import com.zalvania.sdk.ble.v1.SetAppKeyHeaderV1;
import com.zalvania.sdk.ble.v1.SetAppKeyV1;
import com.zalvania.sdk.ble.v1.SetAutoSleepV1;
import com.zalvania.sdk.ble.v1.SetBatteryIntervalV1;
import com.zalvania.sdk.ble.v1.SetDeviceModeV1;
import com.zalvania.sdk.ble.v1.SetLightIntervalV1;
import com.zalvania.sdk.ble.v1.SetMajorV1;
import com.zalvania.sdk.ble.v1.SetMeasuredPowerV1;
import com.zalvania.sdk.ble.v1.SetMinorV1;
import com.zalvania.sdk.ble.v1.SetNameV1;
import com.zalvania.sdk.ble.v1.SetTemperatureIntervalV1;
import com.zalvania.sdk.ble.v1.SetTxPowerV1;
import com.zalvania.sdk.ble.v1.SetUuidV1;
import com.zalvania.sdk.ble.v2.AppKeyCheckV2;
import com.zalvania.sdk.ble.v2.FirmwareChunkV2;
import com.zalvania.sdk.ble.v2.FirmwareStartV2;
import com.zalvania.sdk.ble.v2.ReadAdvV2;
import com.zalvania.sdk.ble.v2.ReadBasicV2;
import com.zalvania.sdk.ble.v2.ReadConfigV2;
import com.zalvania.sdk.ble.v2.ReadExtV2;
import com.zalvania.sdk.ble.v2.ReadPowerV2;
import com.zalvania.sdk.ble.v2.ReadSensorV2;
import com.zalvania.sdk.ble.v2.SetAdvParamsV2;
import com.zalvania.sdk.ble.v2.SetAppKeyV2;
import com.zalvania.sdk.ble.v2.SetNameV2;
import com.zalvania.sdk.ble.v2.SetUrlV2;
import com.zalvania.sdk.ble.v2.SetUuidMajorMinorV2;
import com.zalvania.sdk.ble.v3.AppKeyCheckV3;
import com.zalvania.sdk.ble.v3.FirmwareEndV3;
import com.zalvania.sdk.ble.v3.FirmwareFinishV3;
import com.zalvania.sdk.ble.v3.FirmwareStartV3;
import com.zalvania.sdk.ble.v3.FirmwareWriteV3;
import com.zalvania.sdk.ble.v3.ReadAdvV3;
import com.zalvania.sdk.ble.v3.ReadApV3;
import com.zalvania.sdk.ble.v3.ReadAppKeyV3;
import com.zalvania.sdk.ble.v3.ReadBasicV3;
import com.zalvania.sdk.ble.v3.ReadFirmwareV3;
import com.zalvania.sdk.ble.v3.ReadHardwareV3;
import com.zalvania.sdk.ble.v3.ReadInfoV3;
import com.zalvania.sdk.ble.v3.ReadIntervalV3;
import com.zalvania.sdk.ble.v3.ReadMajorMinorV3;
import com.zalvania.sdk.ble.v3.ReadNameV3;
import com.zalvania.sdk.ble.v3.ReadNetTypeV3;
import com.zalvania.sdk.ble.v3.ReadNetV3;
import com.zalvania.sdk.ble.v3.ReadPowerV3;
import com.zalvania.sdk.ble.v3.ReadSensorV3;
import com.zalvania.sdk.ble.v3.ReadUrlV3;
import com.zalvania.sdk.ble.v3.ReadUuidV3;
import com.zalvania.sdk.ble.v3.ReadVersionV3;
import com.zalvania.sdk.ble.v3.ReadWifiPasswordV3;
import com.zalvania.sdk.ble.v3.ReadWifiSsidV3;
import com.zalvania.sdk.ble.v3.ReadWifiV3;
import com.zalvania.sdk.ble.v3.SetAdIntervalV3;
import com.zalvania.sdk.ble.v3.SetAdvModeV3;
import com.zalvania.sdk.ble.v3.SetApV3;
import com.zalvania.sdk.ble.v3.SetAppKeyV3;
import com.zalvania.sdk.ble.v3.SetCommandV3;
import com.zalvania.sdk.ble.v3.SetIntervalsV3;
import com.zalvania.sdk.ble.v3.SetMajorMinor2V3;
import com.zalvania.sdk.ble.v3.SetMajorMinor3V3;
import com.zalvania.sdk.ble.v3.SetMajorMinorV3;
import com.zalvania.sdk.ble.v3.SetMeasuredPowerV3;
import com.zalvania.sdk.ble.v3.SetNameV3;
import com.zalvania.sdk.ble.v3.SetNetRestartV3;
import com.zalvania.sdk.ble.v3.SetNetTypeV3;
import com.zalvania.sdk.ble.v3.SetTxPowerV3;
import com.zalvania.sdk.ble.v3.SetUrlV3;
import com.zalvania.sdk.ble.v3.SetUserDataV3;
import com.zalvania.sdk.ble.v3.SetUuid2V3;
import com.zalvania.sdk.ble.v3.SetUuid3V3;
import com.zalvania.sdk.ble.v3.SetUuidV3;
import com.zalvania.sdk.ble.v3.SetWifiCredentialsV3;
import com.zalvania.sdk.ble.v3.SetWifiIpV3;
import com.zalvania.sdk.ble.v3.WriteCharacteristicCommandV3;
import com.zalvania.sdk.callback.ZalvaNiaConnectionListener;
import com.zalvania.sdk.callback.ZalvaNiaFirmWareUpdateListener;
import com.zalvania.sdk.callback.ZalvaNiaUpdateListener;
import com.zalvania.sdk.callback.WriteCallback;
import com.zalvania.sdk.net.BRTHttpRequest;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.StorageUtils;
import com.zalvania.sdk.utils.Util;
import com.zalvania.sdk.utils.UtilFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvaNiaConnectionV2 {

    /**
     * Message codes handled by mHandler: 100–110 cover the link lifecycle and 200–202 cover
     * command outcomes. BLE_INVALID_DEVICE and BLE_DISCONNECT carry the status for the listener in
     * arg1.
     */
    public final static int BLE_CONNECT_TIMEOUT = 100;
    public final static int BLE_CONNECT_SUCCESS = 101;
    public final static int BLE_CONNECT_ERROR = 102;
    public final static int BLE_DISCONNECT = 103;
    public final static int BLE_RECONNECT = 104;
    public final static int BLE_CONNECT_INIT_SUCCESS = 105;
    public final static int BLE_INVALID_DEVICE = 110;
    public final static int BLE_VERIFY_SUCCESS = 200;
    public final static int BLE_COMMAND_SUCCESS = 201;
    public final static int BLE_COMMAND_ERROR = 202;

    /**
     * Milliseconds from connectGatt until BLE_CONNECT_TIMEOUT fires. It covers connection, service
     * discovery and the whole init batch, because it is only removed on BLE_CONNECT_INIT_SUCCESS,
     * by a connect error or by closeGatt.
     */
    public final static int TIMEOUT_MS = 15000;

    /**
     * Tag used by log() for Logcat output.
     */
    public final static String DEBUG_TAG = "BRTBeaconConnectionV2";

    /**
     * The one command, often a CommandBatch, that receives every GATT callback; execute replaces
     * it without cancelling the previous one. closeGatt cancels it but keeps the reference, so
     * BLE_DISCONNECT can still inspect what was running when the link dropped.
     */
    public BeaconCommand mActiveCommand;
    public Context mContext;
    public IBle iBle;
    public ZalvaNia mBeacon;
    /**
     * Created in processServicesDiscovered and nulled by closeGatt. Its version selects the
     * command set for the read, write and firmware paths, so those paths expect it to be non-null
     * whenever bluetoothGatt is set and init has finished.
     */
    public BleGatt bleGatt;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice bluetoothDevice;
    /**
     * Non-null from connectGatt until closeGatt, so it means "connected or connecting". GATT
     * callbacks from any other BluetoothGatt instance are closed and ignored by comparing against
     * this field.
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * Decided once in the constructor from the device mode the beacon reported. When true, V2 and
     * V3 connections append an app key check to the init batch.
     */
    public boolean needCheckAppKey = false;
    public ZalvaNiaConnectionListener mListener;
    /**
     * Becomes true only when BLE_CONNECT_INIT_SUCCESS is handled, and read and write requests are
     * refused until then. closeGatt resets it to false.
     */
    public boolean initSuccess = false;
    /**
     * Key used by the connection-time check, replaced in the constructor by a stored preference or
     * later by setAppKey. A new value only takes effect when the next init batch is built at
     * BLE_CONNECT_SUCCESS.
     */
    public String APPKEY = "00000000000000000000000000000000";

    // 命令序列
    public LinkedList<BeaconCommand> mCommandList = new LinkedList<>();
    /**
     * When true, a V3 read also fetches the Wi-Fi and access point settings; V1 and V2 reads
     * ignore it.
     */
    public boolean readExt = false;

    /**
     * Only prepares state and opens no connection; that starts with connect. getRemoteDevice
     * throws IllegalArgumentException for a malformed MAC address string.
     */
    public ZalvaNiaConnectionV2(Context context, IBle iBle, ZalvaNia beacon, ZalvaNiaConnectionListener listener) {
        this.mContext = context;
        this.iBle = iBle;
        this.mBeacon = beacon;
        this.mListener = listener;

        // Device mode 0 skips the key check at connect time; any other mode enables it.
        this.needCheckAppKey = beacon.getDeviceMode() != 0;

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(beacon.getMacAddress());
        this.initAPPKEY();
    }

    private void log(String message) {
        Log.d(DEBUG_TAG, message);
    }

    /**
     * Tears the session down at once: it clears the init flag and the protocol adapter, cancels
     * the active command, closes the GATT client and drops every pending handler message,
     * including the connection timeout. Code that reports the drop must post its message after
     * calling this, or the flush would remove it too.
     */
    private synchronized void closeGatt() {
        initSuccess = false;
        bleGatt = null;

        // Cancelling leaves mActiveCommand set; BLE_DISCONNECT depends on still seeing it to pick
        // the reported code.
        if (mActiveCommand != null) {
            mActiveCommand.cancel();
        }

        BluetoothGatt bluetoothGatt;
        if ((bluetoothGatt = this.bluetoothGatt) != null) {
            bluetoothGatt.close();
            this.bluetoothGatt = null;
        }

        this.mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The timeout is armed before connecting, so even an attempt that never calls back ends in
     * BLE_CONNECT_TIMEOUT. autoConnect is false, so Android makes a direct attempt. A null client
     * is reported as BLE_CONNECT_ERROR with the timeout disarmed.
     */
    private synchronized void connectGatt() {
        // Cleared so that callbacks from the new link never reach a command left over from an
        // earlier session.
        this.mActiveCommand = null;
        startConnectTimeOutCheck();
        if ((this.bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback)) == null) {
            stopConnectTimeOutCheck();
            mHandler.sendMessage(mHandler.obtainMessage(BLE_CONNECT_ERROR, "蓝牙关闭或当前设备不支持BLE!"));
        }
    }

    /**
     * Makes the command the routing target for all GATT callbacks, sends its completion to
     * mCommandCallback, then starts it on the current bleGatt. Only one command is active at a
     * time; a new call simply takes over routing.
     */
    private void execute(BeaconCommand command) {
        this.mActiveCommand = command;
        this.mActiveCommand.setCallback(this.mCommandCallback);
        this.mActiveCommand.start(this.bleGatt);
    }

    private BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    /**
     * 获取连接初始化状态
     *
     * @return true初始化完成。false未完成
     */
    private synchronized boolean getInitSuccess() {
        return this.initSuccess;
    }

    /**
     * Reads the key from the manager's private shared preferences. A missing or empty value, or
     * one not exactly 32 characters long, leaves APPKEY unchanged.
     */
    private void initAPPKEY() {
        String appKey = this.mContext.getSharedPreferences("BRTBEACONMANAGER", Context.MODE_PRIVATE).getString("APPKEY", null);
        if (!(TextUtils.isEmpty(appKey)) && appKey.length() == 32) {
            this.APPKEY = appKey;
        }
    }

    /**
     * Closes first and posts afterwards, so BLE_INVALID_DEVICE survives the queue flush in
     * closeGatt. The error code reaches the listener as the disconnect status: 100 when discovery
     * failed, 101 when the protocol is unknown.
     */
    private void onInvalidDevice(int errorCode, String message) {
        closeGatt();
        mHandler.sendMessage(mHandler.obtainMessage(BLE_INVALID_DEVICE, errorCode, 0, message));
    }

    /**
     * Runs on the GATT binder thread and is synchronized with the other session-state methods. A
     * connect starts service discovery. A disconnect closes the session and posts BLE_DISCONNECT
     * 500 ms later, after the flush, so the message is kept. States other than connected and
     * disconnected are ignored.
     */
    private synchronized void processConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != getBluetoothGatt()) {
            gatt.close();
            return;
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            log("查找远程设备服务!");
            // Work continues in processServicesDiscovered; initSuccess stays false until the init
            // batch succeeds.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            log("设备连接中断!");
            // Example: a drop during service discovery gives 129, and a drop after CONNECTED was
            // reported gives -1, unless BLE_DISCONNECT finds an app key step running and reports
            // 19 instead.
            int reason = initSuccess ? -1 : 129;
            closeGatt();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(BLE_DISCONNECT, reason, 0), 500);
            return;
        }

    }

    /**
     * A failed discovery status, or an adapter whose version is UNKNOWN, closes the link and
     * reports BLE_INVALID_DEVICE. A known version posts BLE_CONNECT_SUCCESS, so the init batch is
     * built and started on the handler thread, not on the binder thread.
     */
    private synchronized void processServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != getBluetoothGatt()) {
            gatt.close();
            return;
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            log("无法获取设备的服务接口!");
            onInvalidDevice(100, "无法获取该设备的服务接口!");
            return;
        } else {
            // bleGatt is only assigned for the current client, so a late discovery result from a
            // stale client cannot replace it.
            this.bleGatt = new BleGatt(this.mBeacon,gatt);
            if (this.bleGatt.getVersion() != Version.UNKNOWN) {
                mHandler.sendMessage(mHandler.obtainMessage(BLE_CONNECT_SUCCESS));
                return;
            } else {
                log("目标设备不支持后续操作!");
                onInvalidDevice(101, "目标设备不支持后续操作!");
                return;
            }
        }
    }

    private synchronized void setInitSuccess(boolean initSuccess) {
        this.initSuccess = initSuccess;
    }

    private void startConnectTimeOutCheck() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(BLE_CONNECT_TIMEOUT), TIMEOUT_MS);
    }

    /**
     * Removes only the timeout message; other queued messages stay.
     */
    private void stopConnectTimeOutCheck() {
        mHandler.removeMessages(BLE_CONNECT_TIMEOUT);
    }

    // 检测固件
    public void checkBeaconFirmWare(final ZalvaNiaUpdateListener listener) {
        // With no known protocol version, the listener is answered at once on the calling thread
        // with needUpdate false. Otherwise a background thread posts the hardware type and current
        // firmware number to the version service and compares the reply. The listener is then
        // called on that background thread, not through mHandler.
        final Version currentVersion = this.bleGatt != null ? this.bleGatt.getVersion() : Version.UNKNOWN;
        if (currentVersion == Version.UNKNOWN) {
            Hardware hardware = new Hardware();
            hardware.setNeedUpdate(false);
            listener.onFirmWareUpdate(hardware);
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                List params = new ArrayList<>();

                // V1 devices send the hardware type as a decimal string; later versions send its
                // low 16 bits as four hex digits. Example: hardware type 258 gives "258" for V1
                // and "0102" otherwise, since 258 >> 8 = 0x01 and 258 & 0xFF = 0x02.
                String hardwareType = currentVersion == Version.V1 ? "" + mBeacon.getHardwareType()
                        : String.format("%02x%02x", (byte) (mBeacon.getHardwareType() >> 8 & 0xFF),
                        (byte) (mBeacon.getHardwareType() & 0xFF));

                params.add(new BasicNameValuePair("hardwareType", hardwareType));
                params.add(new BasicNameValuePair("firmwareNum", mBeacon.getFirmwareNum() + ""));

                BRTHttpRequest request = new BRTHttpRequest(mContext);
                String requestURL = "https://sdk.vendor.example/rest/version/deviceVersion";
                // The request runs synchronously on this worker thread. An empty result is treated
                // as no answer.
                String json = request.requestHttpPost(requestURL, params);

                Hardware beaconBeen = new Hardware();
                // An empty reply leaves beaconBeen at its defaults, so needUpdate stays unset and
                // the listener still receives a result.
                if (!TextUtils.isEmpty(json)) {
                    String firmwareBUrl = null;
                    String firmwareAUrl = null;
                    int firmwareNum = 0;
                    // A malformed body is only logged. Fields parsed before the failure are kept,
                    // and the rest stay null or 0.
                    try {
                        JSONObject o = new JSONObject(json);
                        if (!o.isNull("firmwareNum")) {
                            firmwareNum = o.getInt("firmwareNum");
                        }
                        if (!o.isNull("firmwareBUrl")) {
                            firmwareBUrl = o.getString("firmwareBUrl");
                        }
                        if (!o.isNull("firmwareAUrl")) {
                            firmwareAUrl = o.getString("firmwareAUrl");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    beaconBeen.setFirmwareNum(firmwareNum);
                    beaconBeen.setFirmwareAUrl(firmwareAUrl);
                    beaconBeen.setFirmwareBUrl(firmwareBUrl);
                    beaconBeen.setHardwareType(mBeacon.getHardwareType());

                    // An update is offered only when the server's number is strictly greater.
                    // Example: device 5 and server 6 sets needUpdate, while an equal number or a
                    // missing firmwareNum (left at 0) does not.
                    if (mBeacon.getFirmwareNum() < firmwareNum) {
                        beaconBeen.setNeedUpdate(true);
                    }

                }
                if (listener != null)
                    listener.onFirmWareUpdate(beaconBeen);
            }
        }).start();
    }

    /**
     * Does nothing while a client exists, so repeated calls during a pending attempt do not open a
     * second link. Progress is reported through onConnectedState.
     */
    public void connect() {
        if (getBluetoothGatt() == null) {
            connectGatt();
        }
    }

    /**
     * closeGatt itself posts no BLE_DISCONNECT. Any later callback from the closed client no
     * longer matches bluetoothGatt, so it is dropped.
     */
    public void disconnect() {
        closeGatt();
    }

    /**
     * UNKNOWN until services are discovered and again after the link is closed.
     */
    public Version getVersion() {
        return this.bleGatt != null ? this.bleGatt.getVersion() : Version.UNKNOWN;
    }

    /**
     * True from the start of connect until closeGatt, so it also holds while the link is still
     * being set up. Readiness is signalled only by the CONNECTED state callback.
     */
    public boolean isConnected() {
        return getBluetoothGatt() != null;
    }

    public boolean isReadExt() {
        return readExt;
    }

    /**
     * Needs an open client and finished init; otherwise the listener gets an error and nothing is
     * sent. The version picks a fixed list of read commands run as one batch tagged -10, and
     * BLE_COMMAND_SUCCESS turns that tag into onBeaconRead with the beacon attached by setBeacon.
     */
    public void readBeacon() {
        if (getBluetoothGatt() == null) {
            if (this.mListener != null) {
                this.mListener.onError(new BRTThrowable("请连接设备后重试!", 0));
            }
        } else if (getInitSuccess() == false) {
            if (this.mListener != null) {
                this.mListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
            }
        } else if (this.bleGatt.getVersion() == Version.V1) {
            // V1 reads each field with its own command, in this order.
            List<BeaconCommand> cmds = new ArrayList<>();
            cmds.add(new ReadNameV1());
            cmds.add(new ReadAppKeyV1());
            cmds.add(new ReadVersionV1());
            cmds.add(new ReadMinorV1());
            cmds.add(new ReadMeasuredPowerV1());
            cmds.add(new ReadUuidV1());
            cmds.add(new ReadDeviceModeV1());
            cmds.add(new ReadTxPowerV1());
            cmds.add(new ReadAutoSleepV1());
            cmds.add(new ReadMajorV1());
            cmds.add(new ReadBatteryIntervalV1());
            cmds.add(new ReadAdIntervalV1());
            cmds.add(new ReadBatteryV1());
            cmds.add(new ReadTemperatureV1());
            cmds.add(new ReadLightV1());
            // toArray gets a one-slot array. With more than one command it allocates a correctly
            // sized array, so the batch holds exactly the listed commands in order.
            BeaconCommand command = new CommandBatch(cmds.toArray(new BeaconCommand[1]));
            command.setBeacon(this.mBeacon);
            command.setCommandType(-10);
            execute(command);
        } else if (this.bleGatt.getVersion() == Version.V2) {
            List<BeaconCommand> bs = new ArrayList<>();
            bs.add(new ReadBasicV2());
            bs.add(new ReadAdvV2());
            bs.add(new ReadPowerV2());
            bs.add(new ReadSensorV2());
            bs.add(new ReadExtV2());
            bs.add(new ReadConfigV2());
            BeaconCommand command = new CommandBatch(bs.toArray(new BeaconCommand[1]));
            command.setBeacon(this.mBeacon);
            command.setCommandType(-10);
            execute(command);
        } else if (this.bleGatt.getVersion() == Version.V3) {
            List<BeaconCommand> bs = new ArrayList<>();
            bs.add(new ReadInfoV3());
            bs.add(new ReadBasicV3());
            bs.add(new ReadAdvV3());
            bs.add(new ReadNameV3());
            bs.add(new ReadPowerV3());
            bs.add(new ReadMajorMinorV3());
            bs.add(new ReadIntervalV3());
            bs.add(new ReadUrlV3());
            bs.add(new ReadUuidV3());
            bs.add(new ReadVersionV3());
            bs.add(new ReadHardwareV3());
            bs.add(new ReadNetTypeV3());
            bs.add(new ReadNetV3());
            bs.add(new ReadSensorV3());
            bs.add(new ReadFirmwareV3());
            bs.add(new ReadAppKeyV3());

            if (readExt) {
                bs.add(new ReadWifiPasswordV3());
                bs.add(new ReadWifiSsidV3());
                bs.add(new ReadApV3());
                bs.add(new ReadWifiV3());
            }

            BeaconCommand command = new CommandBatch(bs.toArray(new BeaconCommand[1]));
            command.setBeacon(this.mBeacon);
            command.setCommandType(-10);
            execute(command);
        } else {
            if (this.mListener != null) {
                this.mListener.onError(new BRTThrowable("不支持该设备的配置操作!", 0));
            }
        }
    }

    /**
     * Unlike the stored-preference path, this applies no length check. The value is used the next
     * time an init batch is built.
     */
    public void setAppKey(String appKey) {
        this.APPKEY = appKey;
    }

    // 设置默认配置
    public void setDefault() {
        // Builds a full configuration and sends it through writeBeacon, which applies the usual
        // connection and version checks. Major and minor come from the last four bytes of the MAC
        // address: for AA:BB:CC:DD:EE:FF, major = 0xCCDD = 52445 and minor = 0xEEFF = 61183.
        ZalvaNiaConfig config = new ZalvaNiaConfig();
        config.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        config.setName("" + "DemoTag");
        String[] vs = this.mBeacon.getMacAddress().split(":");
        int major = Integer.parseInt(vs[2] + vs[3], 16);
        config.setMajor(major);
        int minor = Integer.parseInt(vs[4] + vs[5], 16);
        config.setMinor(minor);
        // These explicit values replace the -10000 "unchanged" marker, so every setting they cover
        // is written. The zero battery and temperature intervals are sent as zero, not skipped.
        config.setdevolMode(0);
        config.setMeasuredPower(-65);
        config.setTxPower(ZalvaNiaPower.ZalvaNiaPowerLevelDefault);
        config.setAdIntervalMillis(800);
        config.setBatteryIntervalMillis(0);
        config.setTemperatureIntervalMillis(0);
        writeBeacon(config);
    }

    public void setReadExt(boolean readExt) {
        this.readExt = readExt;
    }

    /**
     * A null hardware returns silently, and one not flagged for update reports error code 4 at
     * once. Otherwise the image is loaded on a background thread, and the command batch is started
     * on mHandler's thread through post, so BLE work never begins on the download thread.
     */
    public void updateBeaconFirmWare(final Hardware hardware, final ZalvaNiaFirmWareUpdateListener listener) {
        if (hardware == null) {
            return;
        }
        if (!hardware.isNeedUpdate()) {
            listener.onError(new BRTThrowable("当前为最新固件，不需要更新。", 4));
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                byte[] firmWareData;
                // Even firmware numbers use the B image and odd ones the A image; for example,
                // firmwareNum 6 selects firmwareBUrl. A copy already in app storage is read from
                // disk; otherwise it is fetched from the URL.
                if (hardware.getFirmwareNum() % 2 == 0) {
                    L.d("B");
                    if (UtilFile.exitesFile(mContext, hardware.getFirmwareBUrl())) {
                        firmWareData = UtilFile.file2Byte(StorageUtils.getDataPath(mContext, hardware.getFirmwareBUrl()).getPath());
                        L.d("B=exitesFile");
                    } else {
                        L.d("B=not exitesFile");
                        firmWareData = UtilFile.url2Byte(mContext, hardware.getFirmwareBUrl());
                    }
                } else {
                    L.d("A");
                    if (UtilFile.exitesFile(mContext, hardware.getFirmwareAUrl())) {
                        firmWareData = UtilFile.file2Byte(StorageUtils.getDataPath(mContext, hardware.getFirmwareAUrl()).getPath());
                        L.d("A=exitesFile");
                    } else {
                        L.d("A=not exitesFile");
                        firmWareData = UtilFile.url2Byte(mContext, hardware.getFirmwareAUrl());
                    }
                }
                System.out.println("固件长度：" + (firmWareData == null ? 0 : firmWareData.length));
                // A failed load or download reports error 1002 and stops before the link is
                // touched.
                if (firmWareData == null) {
                    if (listener != null) {
                        listener.onError(new BRTThrowable("下载固件失败", 1002));
                    }
                    return;
                }
                // The int passed to FirmwareBlock is 3, 2 or 1 for the known protocols, and 0 if
                // the link has closed meanwhile; updateFirmWare then rejects the UNKNOWN case.
                Version currentVersion = bleGatt != null ? bleGatt.getVersion() : Version.UNKNOWN;
                int version = 0;
                if (currentVersion == Version.V3) {
                    version = 3;
                } else if (currentVersion == Version.V2) {
                    version = 2;
                } else if (currentVersion == Version.V1) {
                    version = 1;
                }

                final FirmwareBlock block = new FirmwareBlock();
                block.setVersion(version);
                block.setData(firmWareData);
                block.setHardwareType(hardware.getHardwareType());
                block.setFirmwareNum(hardware.getFirmwareNum());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmWare(block, listener);
                    }
                });
            }
        }).start();
    }

    /**
     * Only V2 and V3 links are accepted; UNKNOWN, which includes having no link, and V1 report an
     * error at once. The steps run as one batch in the listed order, each given the shared block
     * and listener. A failing step reaches mListener through mCommandCallback like any other
     * command.
     */
    public void updateFirmWare(FirmwareBlock block, ZalvaNiaFirmWareUpdateListener listener) {
        Version currentVersion = bleGatt != null ? bleGatt.getVersion() : Version.UNKNOWN;
        if (currentVersion == Version.UNKNOWN || currentVersion == Version.V1) {
            listener.onError(new BRTThrowable("不支持该设备升级！", 0));
        } else {

            // V3 runs four steps in this fixed order: write, start, finish, end.
            if (currentVersion == Version.V3) {
                List<BeaconCommand> commands = new ArrayList<>();
                commands.add(new FirmwareWriteV3(block, listener));
                commands.add(new FirmwareStartV3(block, listener));
                commands.add(new FirmwareFinishV3(block, listener));
                commands.add(new FirmwareEndV3());
                execute(new CommandBatch(commands.toArray(new BeaconCommand[1])));
            }

            // V2 runs two steps: start, then the chunk transfer.
            if (currentVersion == Version.V2) {
                List<BeaconCommand> commands = new ArrayList<>();
                commands.add(new FirmwareStartV2(block, listener));
                commands.add(new FirmwareChunkV2(block, listener));
                execute(new CommandBatch(commands.toArray(new BeaconCommand[1])));
            }

            if (currentVersion == Version.V1) {
                List<BeaconCommand> commands = new ArrayList<>();
                commands.add(new FirmwareStartV1(block, listener));
                commands.add(new FirmwareWriteV1(block, listener));
                execute(new CommandBatch(commands.toArray(new BeaconCommand[1])));
            }
        }
    }

    /**
     * Turns only the fields set in the config into write commands for the link's protocol version.
     * -10000 for numbers, null for strings and arrays, and ZalvaNiaPowerLevel_Default for power
     * all mean "leave as is". If nothing is set, the listener is told the write succeeded without
     * touching the device.
     */
    public void writeBeacon(ZalvaNiaConfig zalvaNiaConfig) {
        if (getBluetoothGatt() == null) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("请连接设备后重试!", 0));
        } else if (getInitSuccess() == false) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
        } else if (zalvaNiaConfig == null) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("配置参数对象不能为空!", 0));
        } else if (this.bleGatt.getVersion() == Version.V1) {
            List<BeaconCommand> commands = new ArrayList<>();
            String name = zalvaNiaConfig.getName();
            if (name != null) {
                commands.add(new SetNameV1(name));
            }

            String uuid = zalvaNiaConfig.getUuid();
            if (uuid != null) {
                commands.add(new SetUuidV1(uuid));
            }

            // 主值
            int major = zalvaNiaConfig.getMajor();
            // V1 writes each field with its own command, so the order of these checks is the order
            // in which the device receives them.
            if ((major != -10000)) {
                commands.add(new SetMajorV1(major));
            }

            // 次值
            int minor = zalvaNiaConfig.getMinor();
            if (minor != -10000) {
                commands.add(new SetMinorV1(minor));
            }

            // 功率
            int measuredPower = zalvaNiaConfig.getMeasuredPower();
            if ((measuredPower != -10000)) {
                commands.add(new SetMeasuredPowerV1(measuredPower));
            }
            // The power level is mapped to the V1 value by Util.matchTXValue. It is skipped when
            // it equals ZalvaNiaPowerLevel_Default.
            ZalvaNiaPower txPower = zalvaNiaConfig.getTxPower();
            if (txPower != ZalvaNiaPower.ZalvaNiaPowerLevel_Default) {
                commands.add(new SetTxPowerV1(Util.matchTXValue(txPower)));
            }
            // 广播周期
            int adIntervalMillis = zalvaNiaConfig.getAdIntervalMillis();
            if ((adIntervalMillis != -10000)) {
                commands.add(new SetAdIntervalV1(adIntervalMillis));
            }

            // 电池周期
            int batteryInterval = zalvaNiaConfig.getBatteryIntervalMillis();
            if ((batteryInterval != -10000)) {
                commands.add(new SetBatteryIntervalV1(batteryInterval));
            }

            // 温度周期
            int temperatureInterval = zalvaNiaConfig.getTemperatureIntervalMillis();
            if ((temperatureInterval != -10000)) {
                commands.add(new SetTemperatureIntervalV1(temperatureInterval));
            }

            // 光感周期
            int lightInterval = zalvaNiaConfig.getLightIntervalMillis();
            if ((lightInterval != -10000)) {
                commands.add(new SetLightIntervalV1(lightInterval));
            }

            // 自动休眠
            int autoSleepEnable = zalvaNiaConfig.isAutoSleepEnable();
            if ((autoSleepEnable != -10000)) {
                commands.add(new SetAutoSleepV1(autoSleepEnable));
            }

            // APPKEY
            String appKey = zalvaNiaConfig.getAppKey();
            // An empty string counts as unset, so this path cannot write an empty key.
            if (!TextUtils.isEmpty(appKey)) {
                commands.add(new SetAppKeyV1(appKey));
            }

            // 权限
            int mode = zalvaNiaConfig.getdevolMode();
            if (mode != -10000) {
                commands.add(new SetDeviceModeV1(mode));
            }

            // An empty write still reports success, so a request that passes the checks always
            // gets an outcome.
            if (commands.isEmpty()) {
                if (this.mListener != null)
                    this.mListener.onBeaconWrite(this.mBeacon, ZalvaNiaConnection.SUCCESS);
                return;
            } else {
                CommandBatch commandBatch = new CommandBatch(commands.toArray(new BeaconCommand[1]));
                commandBatch.setBeacon(this.mBeacon);
                // Tag -11 makes BLE_COMMAND_SUCCESS report onBeaconWrite with the beacon set on
                // the batch; the V2 and V3 branches use the same tag.
                commandBatch.setCommandType(-11);
                execute(commandBatch);
            }
        } else if (this.bleGatt.getVersion() == Version.V2) {
            List<BeaconCommand> commands = new ArrayList<>();
            String name = zalvaNiaConfig.getName();
            if (name != null) {
                commands.add(new SetNameV2(name));
            }

            int major = zalvaNiaConfig.getMajor();
            int minor = zalvaNiaConfig.getMinor();
            String uuid = zalvaNiaConfig.getUuid();
            // V2 writes UUID, major and minor together, so setting any one of them resends all
            // three and fills the others from the beacon's last known values. Example: major 5
            // with minor and uuid unset sends the beacon's UUID, 5 and its current minor.
            if (major != -10000 || minor != -10000 || uuid != null) {
                major = major == -10000 ? mBeacon.getMajor() : major;
                minor = minor == -10000 ? mBeacon.getMinor() : minor;
                uuid = uuid == null ? mBeacon.getUuid() : uuid;

                commands.add(new SetUuidMajorMinorV2(uuid, major, minor));
            }

            String s = zalvaNiaConfig.getUrl();
            if (s != null) {
                commands.add(new SetUrlV2(s));
            }

            // APPKEY
            String appKey = zalvaNiaConfig.getAppKey();
            if (!TextUtils.isEmpty(appKey)) {
                commands.add(new SetAppKeyV2(appKey));
            }

            // 2 标记字
            int deviceMode = zalvaNiaConfig.getdevolMode();
            // Flag bits, power, measured power, the four intervals and user data also go out as
            // one advertising-parameter command. The same fill-in rule applies to all of them.
            int autoSleepEnable = zalvaNiaConfig.isAutoSleepEnable();
            int advMode = zalvaNiaConfig.getAdvMode();
            // 3 功率
            int txPower = Util.matchTXValueV3(zalvaNiaConfig.getTxPower());
            // 4 测量功率
            int measuredPower = zalvaNiaConfig.getMeasuredPower();
            // 5 广播周期
            int adIntervaIMillis = zalvaNiaConfig.getAdIntervalMillis();
            // 6 电池周期
            int batteryInterval = zalvaNiaConfig.getBatteryIntervalMillis();
            // 7 温度周期
            int temperatureInterval = zalvaNiaConfig.getTemperatureIntervalMillis();
            // 8 光感周期
            int lightInterval = zalvaNiaConfig.getLightIntervalMillis();
            // 9 自定义数据
            byte[] userData = zalvaNiaConfig.getUserData();

            //　上述存在一个不是默认值
            if (-10000 != deviceMode || -10000 != autoSleepEnable || -10000 != advMode || -10000 != txPower || -10000 != measuredPower
                    || -10000 != adIntervaIMillis || -10000 != batteryInterval || -10000 != temperatureInterval || -10000 != lightInterval
                    || userData != null) {

                // 重新获取标记位
                deviceMode = deviceMode == -10000 ? mBeacon.getDeviceMode() : deviceMode;
                // Unset flag parts take the beacon's current values before encoding, so changing
                // only autoSleep keeps the current device and advertising modes.
                autoSleepEnable = autoSleepEnable == -10000 ? mBeacon.getAutoSleep() : autoSleepEnable;
                advMode = advMode == -10000 ? mBeacon.getAdvMode() : advMode;

                // encodeV2Flags packs the three values into the single flag integer that
                // SetAdvParamsV2 takes.
                BitFlagEncoder.BitFlags bitFlag = new BitFlagEncoder.BitFlags();
                bitFlag.deviceMode = deviceMode;
                bitFlag.autoSleep = autoSleepEnable;
                bitFlag.advMode = advMode;

                // 获取标记位
                int flag = BitFlagEncoder.encodeV2Flags(bitFlag);

                // 重新获取TX
                txPower = -10000 == txPower ? Util.matchTXValueV3(mBeacon.getTxPower()) : txPower;
                // 重新获取 RSSI
                measuredPower = -10000 == measuredPower ? mBeacon.getMeasuredPower() : measuredPower;
                // 重新获取广播周期
                adIntervaIMillis = -10000 == adIntervaIMillis ? mBeacon.getAdIntervalMillis() : adIntervaIMillis;
                // 重新获取电池周期
                batteryInterval = -10000 == batteryInterval ? mBeacon.getBatteryIntervalMillis() : batteryInterval;
                // 重新获取温度周期
                temperatureInterval = -10000 == temperatureInterval ? mBeacon.getTemperatureIntervalMillis() : temperatureInterval;
                // 重新获取光感周期
                lightInterval = -10000 == lightInterval ? mBeacon.getLightIntervalMillis() : lightInterval;
                // 重新获取自定义数据
                userData = userData == null ? mBeacon.getUserData() : userData;

                // All values are sent even if only one changed, and the rest come from mBeacon.
                // Fields it holds from an older read are therefore written back as they were.
                commands.add(new SetAdvParamsV2(flag, txPower, measuredPower, adIntervaIMillis, batteryInterval, temperatureInterval, lightInterval, userData));
            }


            if (commands.isEmpty()) {
                if (this.mListener != null)
                    this.mListener.onBeaconWrite(this.mBeacon, ZalvaNiaConnection.SUCCESS);
                return;
            } else {
                CommandBatch commandBatch = new CommandBatch(commands.toArray(new BeaconCommand[1]));
                commandBatch.setBeacon(this.mBeacon);
                commandBatch.setCommandType(-11);
                execute(commandBatch);
            }
        } else if (this.bleGatt.getVersion() == Version.V3) {
            List<BeaconCommand> commands = new ArrayList<>();
            String name = zalvaNiaConfig.getName();
            if (name != null) {
                commands.add(new SetNameV3(name));
            }

            int major = zalvaNiaConfig.getMajor();
            int minor = zalvaNiaConfig.getMinor();

            // V3 still pairs major and minor in one command but writes the UUID separately. An
            // unset half of the pair is filled from mBeacon, as in V2.
            if (major != -10000 || minor != -10000) {
                major = major == -10000 ? mBeacon.getMajor() : major;
                minor = minor == -10000 ? mBeacon.getMinor() : minor;
                commands.add(new SetMajorMinorV3(major, minor));
            }

            String s = zalvaNiaConfig.getUuid();
            if (s != null) {
                commands.add(new SetUuidV3(s));
            }

            int major2 = zalvaNiaConfig.getMajor2();
            int minor2 = zalvaNiaConfig.getMinor2();

            // The second and third identity slots follow the same pairing rule, using their own
            // getters.
            if (major2 != -10000 || minor2 != -10000) {
                major2 = major2 == -10000 ? mBeacon.getMajor2() : major2;
                minor2 = minor2 == -10000 ? mBeacon.getMinor2() : minor2;
                commands.add(new SetMajorMinor2V3(major2, minor2));
            }

            // 校验 添加UUID2
            String uuid2 = zalvaNiaConfig.getUuid2();
            if (uuid2 != null) {
                commands.add(new SetUuid2V3(uuid2));
            }

            // 校验 添加MajorMinor3
            int major3 = zalvaNiaConfig.getMajor3();
            int minor3 = zalvaNiaConfig.getMinor3();
            if (major3 != -10000 || minor3 != -10000) {
                major3 = major3 == -10000 ? mBeacon.getMajor3() : major3;
                minor3 = minor3 == -10000 ? mBeacon.getMinor3() : minor3;
                commands.add(new SetMajorMinor3V3(major3, minor3));
            }

            // 校验 添加UUID3
            String uuid3 = zalvaNiaConfig.getUuid3();
            if (uuid3 != null) {
                commands.add(new SetUuid3V3(uuid3));
            }

            // APPKEY
            String appKey = zalvaNiaConfig.getAppKey();
            if (!TextUtils.isEmpty(appKey)) {
                commands.add(new SetAppKeyV3(appKey));
            }

            // 2 标记字
            int deviceMode = zalvaNiaConfig.getdevolMode();
            int autoSleep = zalvaNiaConfig.autoSleepEnable;
            int advMode = zalvaNiaConfig.getAdvMode();
            // 三通道
            int ch37 = zalvaNiaConfig.getCh37Off();
            int ch38 = zalvaNiaConfig.getCh38Off();
            int ch39 = zalvaNiaConfig.getCh39Off();

            // The three mode values and the three channel-off switches share one flag word.
            // Changing any of the six rewrites all of them, with missing values taken from
            // mBeacon.
            if (deviceMode != -10000 || autoSleep != -10000 || advMode != -10000 || ch37 != -10000 || ch38 != -10000 || ch39 != -10000) {
                if (deviceMode == -10000) {
                    deviceMode = mBeacon.getDeviceMode();
                }
                if (autoSleep == -10000) {
                    autoSleep = mBeacon.getAutoSleep();
                }
                if (advMode == -10000) {
                    advMode = mBeacon.getAdvMode();
                }
                if (ch37 == -10000) {
                    ch37 = mBeacon.getCh37Off();
                }
                if (ch38 == -10000) {
                    ch38 = mBeacon.getCh38Off();
                }
                if (ch39 == -10000) {
                    ch39 = mBeacon.getCh39Off();
                }

                BitFlagEncoder.BitFlags bitFlag = new BitFlagEncoder.BitFlags();
                bitFlag.deviceMode = deviceMode;
                bitFlag.autoSleep = autoSleep;
                bitFlag.advMode = advMode;
                bitFlag.ch37Off = ch37;
                bitFlag.ch38Off = ch38;
                bitFlag.ch39Off = ch39;

                // 兼容处理
                int flag = 0;

                // The beacon's isSupport(0x0800) result chooses between encodeV3Flags and
                // encodeV3LegacyFlags for the same BitFlags input.
                if (mBeacon.isSupport(0x0800)) {
                    // 新版本
                    flag = BitFlagEncoder.encodeV3Flags(bitFlag);
                } else {
                    // 旧版本处理
                    flag = BitFlagEncoder.encodeV3LegacyFlags(bitFlag);
                }


                commands.add(new SetAdvModeV3(flag));
            }

            // Power
            ZalvaNiaPower txPower = zalvaNiaConfig.getTxPower();
            // V3 maps the power level with Util.matchTXV3_NEW, not the V1 or V2 mappings.
            if (txPower != ZalvaNiaPower.ZalvaNiaPowerLevel_Default) {
                commands.add(new SetTxPowerV3(Util.matchTXV3_NEW(txPower)));
            }

            // RSSI
            int measuredPower = zalvaNiaConfig.getMeasuredPower();
            if (measuredPower != -10000) {
                commands.add(new SetMeasuredPowerV3(measuredPower));
            }

            // 电池和温度
            int batteryInterval = zalvaNiaConfig.getBatteryIntervalMillis();
            int tempInterval = zalvaNiaConfig.getTemperatureIntervalMillis();
            // Battery and temperature intervals share one command. Unlike the identity fields, an
            // unset partner is passed on as -10000 rather than filled from mBeacon.
            if (batteryInterval != -10000 || tempInterval != -10000) {
                commands.add(new SetIntervalsV3(batteryInterval, tempInterval));
            }

            // 配置周期
            int adInterval = zalvaNiaConfig.getAdIntervalMillis();
            int aswInterval = zalvaNiaConfig.getAswIntervalMillis();
            // Advertising and asw intervals are sent together under the same pass-through rule as
            // the battery and temperature pair.
            if (adInterval != -10000 || aswInterval != -10000) {
                commands.add(new SetAdIntervalV3(adInterval, aswInterval));
            }

            // Url
            String url;
            url = zalvaNiaConfig.getUrl();
            if (url != null) {
                commands.add(new SetUrlV3(url));
            }

            // 自定义数据
            byte[] userData = zalvaNiaConfig.getUserData();
            if (userData != null) {
                commands.add(new SetUserDataV3(userData));
            }

            // 新增WIFI SSID和PSW
            String wifiSsid = zalvaNiaConfig.wifiSsid;
            String wifiPsw = zalvaNiaConfig.wifiPassword;
            // Wi-Fi credentials are sent only when both are present and the password has at least
            // 8 characters. Anything else is skipped without an error.
            if (!TextUtils.isEmpty(wifiSsid) && !TextUtils.isEmpty(wifiPsw) && wifiPsw.length() >= 8) {
                commands.add(new SetWifiCredentialsV3(wifiSsid, wifiPsw));
            }

            // 新增重启模式
            int netRestart = zalvaNiaConfig.netRestart;
            // A restart mode is sent whenever netRestart is set; no range check is made here.
            if (netRestart != -10000) {
                commands.add(new SetNetRestartV3(netRestart));
            }

            // 新增通讯方式
            int netType = zalvaNiaConfig.netType;
            if (netType != -10000) {
                commands.add(new SetNetTypeV3(netType));
            }

            // WIFI AP
            int apEnable = zalvaNiaConfig.getApEnable();
            String apSsid = zalvaNiaConfig.getApSsid();
            String apPsw = zalvaNiaConfig.getApPassword();
            if (!TextUtils.isEmpty(apSsid) && !TextUtils.isEmpty(apPsw) && apPsw.length() >= 8) {
                // The access point is enabled (1) when apEnable is unset. Encryption type 0,
                // channel 3 and a limit of 3 clients are always sent as fixed values; the same
                // length and presence rule as the Wi-Fi credentials applies.
                apEnable = apEnable == -10000 ? 1 : apEnable;
                int encryptType = 0;
                int usableChannel = 3;
                int maxClient = 3;
                commands.add(new SetApV3(apEnable, encryptType, usableChannel, maxClient, apSsid, apPsw));
            }

            // 新增WIFI IP相关的配置参数
            int wifiIpType = zalvaNiaConfig.wifiIpType;
            // Only wifiIpType decides whether this command is sent. The address fields are passed
            // as they are and may be null.
            if (wifiIpType != -10000) {
                String ipAddress = zalvaNiaConfig.wifiIpAddress;
                String ipNetmask = zalvaNiaConfig.wifiIpNetmask;
                String ipGateway = zalvaNiaConfig.wifiIpGateway;
                String dns = zalvaNiaConfig.wifiDns;
                String lanIpAddress = zalvaNiaConfig.wifiLanIpAddress;
                commands.add(new SetWifiIpV3(wifiIpType, ipAddress, ipNetmask, ipGateway, dns, lanIpAddress));
            }

            // 新增自定义指令
            int cmdMsgId = zalvaNiaConfig.cmdMsgId;
            // A custom command is sent whenever cmdMsgId is set; cmdData and cmdName are passed on
            // without checks.
            if (cmdMsgId != -10000) {
                String cmdData = zalvaNiaConfig.cmdData;
                String cmdName = zalvaNiaConfig.cmdName;
                commands.add(new SetCommandV3(cmdMsgId, cmdData, cmdName));
            }

            if (commands.isEmpty()) {
                if (this.mListener != null)
                    this.mListener.onBeaconWrite(this.mBeacon, ZalvaNiaConnection.SUCCESS);
                return;
            } else {
                CommandBatch commandBatch = new CommandBatch(commands.toArray(new BeaconCommand[1]));
                commandBatch.setBeacon(this.mBeacon);
                commandBatch.setCommandType(-11);
                execute(commandBatch);
            }
        } else {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
        }
    }

    // 写入特征值
    public void writeCharacteristicV3(byte[] data, WriteCallback callback) {
        // Sends raw bytes through a V3-only command with a 30000 ms timeout. mHandler only logs
        // the success of type -12, so completion reporting is left to the command and its
        // WriteCallback. Refusals before sending and command errors go to mListener.onError.
        if (getBluetoothGatt() == null) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("请连接设备后重试!", 0));

        } else if (getInitSuccess() == false) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
        } else if (this.bleGatt.getVersion() == Version.V3) {
            BeaconCommand command = new WriteCharacteristicCommandV3(data, callback);
            command.setTimeout(30000L);
            command.setCommandType(-12);
            execute(command);
        } else {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
        }
    }

    // 写入特征值
    public void writeCharacteristicV3(byte[] data, WriteCallback callback, long timeout) {
        // Same as the overload above, except that the timeout in milliseconds is chosen by the
        // caller.
        if (getBluetoothGatt() == null) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("请连接设备后重试!", 0));

        } else if (getInitSuccess() == false) {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("设备连接中,请稍后重试!", 0));
        } else if (this.bleGatt.getVersion() == Version.V3) {
            BeaconCommand command = new WriteCharacteristicCommandV3(data, callback);
            command.setCommandType(-12);
            command.setTimeout(timeout);
            execute(command);
        } else {
            if (this.mListener != null)
                this.mListener.onError(new BRTThrowable("不支持该设备的写入操作!", 0));
        }
    }


    /**
     * Handler() binds to the Looper of the thread that constructs this object, so messages and
     * most listener calls run there one at a time. Whether a message survives depends on posting
     * it after closeGatt or removeCallbacksAndMessages, since both empty the queue.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case BLE_CONNECT_TIMEOUT:
                    log("连接设备超时!");
                    // A timeout overrides any pending state: the queue is flushed and the link
                    // closed, then DISCONNECTED with -1 is reported.
                    mHandler.removeCallbacksAndMessages(null);
                    closeGatt();

                    if (mListener != null) {
                        mListener.onConnectedState(ZalvaNiaConnection.DISCONNECTED, -1);
                    }

                    break;
                case BLE_CONNECT_SUCCESS:
                    log("目标设备设备连接成功!");
                    // The init batch is the adapter's own init commands, then for V2 and V3 the
                    // app key check when required, and for V1 always a key header write built as
                    // APPKEY + "01". Tagging those steps -2 lets BLE_DISCONNECT tell that a drop
                    // happened during that step.
                    List<BeaconCommand> initCommands = new ArrayList<BeaconCommand>();
                    initCommands.addAll(bleGatt.getInitCommands());

                    if (needCheckAppKey) {
                        BeaconCommand verifyCmd = null;
                        if (bleGatt.getVersion() == Version.V2) {
                            verifyCmd = new AppKeyCheckV2(APPKEY);
                        } else if (bleGatt.getVersion() == Version.V3) {
                            verifyCmd = new AppKeyCheckV3(APPKEY);
                        }

                        if (verifyCmd != null) {
                            verifyCmd.setCommandType(-2);
                            initCommands.add(verifyCmd);
                        }
                    }

                    if (bleGatt.getVersion() == Version.V1) {
                        BeaconCommand v1Cmd = new SetAppKeyHeaderV1(APPKEY + "01");
                        v1Cmd.setCommandType(-2);
                        initCommands.add(v1Cmd);
                    }

                    // With no init steps, init completes at once through the same message path.
                    if (initCommands.isEmpty()) {
                        mHandler.sendMessage(mHandler.obtainMessage(BLE_CONNECT_INIT_SUCCESS));
                        return;
                    } else {
                        BeaconCommand initBatch = new CommandBatch(initCommands.toArray(new BeaconCommand[1]));
                        // Tag -1 routes the batch's success to BLE_CONNECT_INIT_SUCCESS instead of
                        // BLE_COMMAND_SUCCESS.
                        initBatch.setCommandType(-1);
                        execute(initBatch);
                    }
                    break;
                case BLE_CONNECT_ERROR:
                    log("连接设备出错!");
                    // Reported with status 129. The timeout is flushed, but no client exists to
                    // close, because connectGatt got null.
                    mHandler.removeCallbacksAndMessages(null);

                    if (mListener != null) {
                        mListener.onConnectedState(ZalvaNiaConnection.DISCONNECTED, 129);
                    }
                    break;
                case BLE_COMMAND_ERROR:
                    // Clearing this means a following BLE_DISCONNECT no longer sees the failed
                    // command and reports its own arg1.
                    mActiveCommand = null;
                    if (mListener != null)
                        mListener.onError(new BRTThrowable((String) msg.obj, 0));

                    break;
                case BLE_COMMAND_SUCCESS:
                    // Only read (-10) and write (-11) batches reach the listener; raw writes (-12)
                    // and other types are only logged.
                    mActiveCommand = null;
                    BeaconCommand command = (BeaconCommand) msg.obj;
                    int commandType = -1;
                    if (command != null) {
                        commandType = command.getCommandType();
                        if (commandType == -10) {
                            System.out.println("读取配置参数成功");
                            if (mListener != null) {
                                mListener.onBeaconRead(command.getBeacon());
                            }
                        } else if (commandType == -11) {
                            System.out.println("写入配置参数成功");
                            if (mListener != null) {
                                mListener.onBeaconWrite(command.getBeacon(), ZalvaNiaConnection.SUCCESS);
                            }
                        }
                    }
                    System.out.println("命令执行成功！:" + command);
                    break;
                case BLE_CONNECT_INIT_SUCCESS:
                    // Ends the timeout window. From here on, readBeacon and writeBeacon accept
                    // requests.
                    mHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                    setInitSuccess(true);
                    if (mListener != null) {
                        mListener.onConnectedState(ZalvaNiaConnection.CONNECTED, 0);
                    }
                    break;
                case BLE_DISCONNECT:
                    int code;

                    // Pending messages are discarded, so results still queued from the dropped
                    // link are not delivered after the disconnect.
                    mHandler.removeCallbacksAndMessages(null);
                    command = mActiveCommand;
                    mActiveCommand = null;
                    BeaconCommand currentCommand;
                    // an app key check that was running when the link dropped means authentication failed
                    if (((command != null) && (command.getCommandType() == -1)) && ((currentCommand = command.getCurrentCommand()) != null)
                            && (currentCommand.getCommandType() == -2)) {
                        // Example: if the link drops while the init batch (-1) is on a -2 step,
                        // the listener gets 19 instead of the 129 carried in arg1.
                        code = 19;
                        if (mListener != null) {
                            mListener.onConnectedState(ZalvaNiaConnection.DISCONNECTED, code);
                        }
                    } else {
                        // Otherwise arg1 is passed on: -1 after init, 129 before it, or -8 after a
                        // command error with code 1.
                        code = msg.arg1;
                        if (mListener != null) {
                            mListener.onConnectedState(ZalvaNiaConnection.DISCONNECTED, code);
                        }
                    }

                    break;
                case BLE_RECONNECT:

                    break;
                case BLE_INVALID_DEVICE:
                    // arg1 is 100 or 101, set by processServicesDiscovered.
                    int status = msg.arg1;

                    log("不是合法的设备!");
                    if (mListener != null) {
                        mListener.onConnectedState(ZalvaNiaConnection.DISCONNECTED, status);
                    }

                    break;
                case BLE_VERIFY_SUCCESS:
                    break;
            }
        }
    };

    /**
     * Runs on a binder thread. Data callbacks go first to the active command and then straight to
     * the listener, bypassing mHandler, so the listener's data callbacks do not run on the handler
     * thread. Connection and discovery events go to the synchronized process methods.
     */
    public BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            byte[] dataBytes = characteristic.getValue();
            // The one-byte substitute only keeps the hex log from failing on null. The command and
            // the listener still receive the characteristic's own value.
            if (dataBytes == null) {
                dataBytes = new byte[1];
            }
            System.out.println("onCharacteristicChanged: " + String.valueOf(Hex.encodeHex(dataBytes)));

            if (mActiveCommand != null) {
                mActiveCommand.onCharacteristicChanged(gatt, characteristic);
            }

            if (mListener != null) {
                // Notifications carry no GATT status, so 0 is passed.
                mListener.onCharacteristicChanged(characteristic.getUuid().toString(), 0, characteristic.getValue());
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] dataBytes = characteristic.getValue();
            // Same log-only substitution as for notifications.
            if (dataBytes == null) {
                dataBytes = new byte[1];
            }

            System.out.println("onCharacteristicRead: " + status + " dataHex: " + String.valueOf(Hex.encodeHex(dataBytes)));
            if (mActiveCommand != null) {
                mActiveCommand.onCharacteristicRead(gatt, characteristic, status);
            }

            if (mListener != null) {
                mListener.onCharacteristicRead(characteristic.getUuid().toString(), status, characteristic.getValue());
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] dataBytes = characteristic.getValue();
            if (dataBytes == null) {
                dataBytes = new byte[1];
            }

            System.out.println("onCharacteristicWrite: " + status + " dataHex: " + String.valueOf(Hex.encodeHex(dataBytes)));
            if (mActiveCommand != null) {
                mActiveCommand.onCharacteristicWrite(gatt, characteristic, status);
            }
            if (mListener != null) {
                mListener.onCharacteristicWrite(characteristic.getUuid().toString(), status, characteristic.getValue());
            }
        }

        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            super.onConnectionStateChange(bluetoothGatt, status, newState);

            processConnectionStateChange(bluetoothGatt, status, newState);
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            byte[] dataBytes = descriptor.getValue();
            if (dataBytes == null) {
                dataBytes = new byte[1];
            }

            System.out.println("onDescriptorWrite: " + String.valueOf(Hex.encodeHex(dataBytes)));
            // Descriptor writes go only to the active command; no listener callback is made for
            // them.
            if (mActiveCommand != null) {
                mActiveCommand.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            super.onServicesDiscovered(bluetoothGatt, status);

            processServicesDiscovered(bluetoothGatt, status);
        }
    };

    /**
     * Commands call this, possibly on the GATT thread, so results are handed to mHandler instead
     * of being acted on directly. The init batch (-1) completes the connection; any other type
     * counts as a command success.
     */
    public BeaconCommand.CommandCallback mCommandCallback = new BeaconCommand.CommandCallback() {
        @Override
        public void onSuccess(BeaconCommand beaconCommand) {
            if (beaconCommand.getCommandType() == -1) {
                mHandler.sendMessage(mHandler.obtainMessage(BLE_CONNECT_INIT_SUCCESS, beaconCommand));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(BLE_COMMAND_SUCCESS, beaconCommand));
            }

        }

        @Override
        public void onError(BeaconCommand command, int errorCode, String errorMessage) {
            log(errorMessage);
            // Errors from a command that is no longer active, for example one replaced by a later
            // execute, are ignored.
            if (command == mActiveCommand) {
                // Error code 1 also ends the link. closeGatt runs first, then BLE_DISCONNECT with
                // -8 is queued 500 ms out and BLE_COMMAND_ERROR is queued at once, so the listener
                // gets onError before the disconnect state.
                if (errorCode == 1) {
                    closeGatt();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(BLE_DISCONNECT, -8, 0), 500);
                }
                mHandler.sendMessage(mHandler.obtainMessage(BLE_COMMAND_ERROR, errorMessage));
            }
        }
    };

}
