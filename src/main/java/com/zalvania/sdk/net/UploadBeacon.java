/*
 * Buffers beacon sightings in a local database and uploads them in batches. insert merges each
 * beacon's rounded distance into a run-length distance string stored per MAC address, writes a
 * row, and tracks time since the beacon's start time and the size of the distance text. When
 * UtilNet reports Wi-Fi and either 30 minutes of use or 512 KB of distance text is reached, insert
 * calls submit. submit posts the records as a JSON list and clears the store on a code 200 reply.
 * isSubmitSuccess, sumFailTime and isSubmiting, shared by the two synchronized methods, hold back
 * a retry for 30 minutes after a failure.
 */
package com.zalvania.sdk.net;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.Utils;
import com.zalvania.sdk.db.BeaconRecord;
import com.zalvania.sdk.db.DatabaseHelper;
import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.Util;
import com.zalvania.sdk.utils.UtilNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The application does not need to care about this class.
 * </p>
 */

@SuppressLint("DefaultLocale")
public class UploadBeacon {

    /**
     * 提交间隔:30分钟
     */
    public final long SUBMIT_TIME = 1800000;

    /**
     * 提交数据大小：1024KB
     */
    public final long SUBMIT_LENGTH = 1024 * 1024;

    /**
     * 数据提交是否成功
     */
    public boolean isSubmitSuccess = true;

    /**
     * Read once in the constructor; submit does nothing while it is null or empty.
     */
    public String deviceID = null;

    public DatabaseHelper helper;
    public Context mContext;
    /**
     * Wall-clock ms of the last failed submit; 0 until a failure happens.
     */
    public long sumFailTime = 0;
    /**
     * True only while submit is running.
     */
    public boolean isSubmiting = false;

    /**
     * Comma-separated device and app description, built once by getTelInfo.
     */
    public String deviceInfo;

    public UploadBeacon(Context context) {
        this.mContext = context;
        // Database name DB_ZALVANIA, schema version 2.
        this.helper = new DatabaseHelper(mContext, "DB_ZALVANIA", null, 2);
        this.deviceID = Util.getDeviceId(mContext);
        this.deviceInfo = getTelInfo();
    }

    /**
     * 获取设备信息：系统SDK版本(SDK)，Android系统版本号(RELEASE)，品牌(BRAND)，型号(MODEL)，应用名称(appName)，应用版本号(versionCode)，版本名称(versionName)
     */
    private String getTelInfo() {
        StringBuffer sb = new StringBuffer();
        // Build.VERSION.SDK is the API level as a string.
        String androidVersion = android.os.Build.VERSION.SDK;
        String deviceVersion = android.os.Build.VERSION.RELEASE;
        String phoneBrand = android.os.Build.BRAND;
        String phoneModel = android.os.Build.MODEL;

        sb.append("Android,");
        sb.append(androidVersion + ",");
        sb.append(deviceVersion + ",");
        sb.append(phoneBrand + ",");
        sb.append(phoneModel + ",");

        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo appInfo = null;
        PackageInfo packageInfo = null;
        try {
            appInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
            packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // App fields are appended only if the package lookup succeeded; otherwise the string ends
        // with the comma after the model, e.g. Android,30,11,brand,model,.
        if (appInfo != null) {
            String appName = (String) pm.getApplicationLabel(appInfo);
            int versioncode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            sb.append(appName + ",");
            sb.append(versioncode + ",");
            sb.append(versionName);
        }

        L.d(sb.toString());
        return sb.toString();
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 向DB中插入数据，并判断是否要提交数据。
     */
    public synchronized void insert(List<ZalvaNia> beaconList) {
        L.d("insert:" + Thread.currentThread().getName());
        // Holds the use time of the last beacon in this batch that reached 30 minutes; stays 0 if
        // none did.
        long sumUseTime = 0;
        // Sums the byte length of this batch's rewritten distance strings, not of the whole
        // database.
        int distancesSize = 0;

        for (ZalvaNia beacon : beaconList) {
            String macAddress = beacon.getMacAddress();
            String currentTime = Util.getTimeNow();
            String distances = helper.getDistances(macAddress);
            String startTime = helper.getStartTime(macAddress);
            // A beacon with no stored start time starts now, so its useTime is 0.
            if (TextUtils.isEmpty(startTime) || "".equals(startTime)) {
                startTime = currentTime;
            }
            // E.g. a startTime 31 minutes before currentTime gives 1,860,000 ms, past SUBMIT_TIME.
            long useTime = Util.timeStrToMillionSeconds(currentTime) - Util.timeStrToMillionSeconds(startTime);

            // Locale.US keeps a dot as decimal separator, so values are comparable as strings; a
            // NaN result is skipped without writing a row.
            String distance = String.format(Locale.US, "%.2f", Utils.computeAccuracy(beacon));
            if ("NaN".equals(distance)) {
                continue;
            }

            //判断数据库中distances中是否以距离(和*x次)结尾，如果有且和新的距离相同，则更新距离，没有则添加距离。
            String distancesTrimmed;
            // One trailing comma is stripped so the last entry can be isolated.
            if (distances.endsWith(",")) {
                distancesTrimmed = distances.substring(0, distances.length() - 1);
            } else {
                distancesTrimmed = distances;
            }
            // Stored text looks like 1.20,3.50*3, where value*n means n consecutive equal
            // readings; distanceTmp is the last entry and left is everything before it, including
            // its comma, or empty when there is no comma.
            String distanceTmp = distancesTrimmed.substring(distancesTrimmed.lastIndexOf(",") + 1, distancesTrimmed.length());
            String left = distancesTrimmed.substring(0, distancesTrimmed.lastIndexOf(",") + 1);
            // The last entry already has a count and starts with the new value: 3.50*3 with
            // distance 3.50 becomes 3.50*4,.
            if (distanceTmp != null && distanceTmp.length() > distance.length() && distanceTmp.startsWith(distance)) {
                String multiple = distanceTmp.substring(distanceTmp.indexOf("*") + 1, distanceTmp.length());
                String result = distanceTmp.substring(0, distanceTmp.lastIndexOf("*") + 1);
                distances = left + result + (Integer.parseInt(multiple) + 1) + ",";
            } else if (distance.equals(distanceTmp)) {
                distances = left + distanceTmp + "*2,";
            } else {
                // Otherwise the value is appended with its own comma; an empty history gives
                // 3.50,.
                distances = distances + distance + ",";
            }

            ContentValues values = new ContentValues();
            values.put("macaddr", macAddress);
            values.put("distances", distances);
            values.put("etime", currentTime);
            values.put("stime", startTime);
            values.put("utime", String.valueOf(useTime));
            values.put("temperature", String.valueOf(beacon.getTemperature()));
            // Battery is capped at 100 before storing.
            values.put("electricity", String.valueOf(beacon.getBattery() <= 100 ? beacon.getBattery() : 100));
            values.put("hardwareType", beacon.getHardwareType());

            helper.insert(values);

            distancesSize += distances.getBytes().length;

            if (useTime >= SUBMIT_TIME) {
                sumUseTime = useTime;
            }
        }

        //如果不是WIFI网络则不上传
        if (!UtilNet.getNetworkStatusWIFI(mContext)) return;

        // After a failure, a retry needs more than 30 minutes since sumFailTime plus the same time
        // or size threshold as a normal submit.
        if (!isSubmitSuccess) {
            //如果提交失败了，则至少间隔30分钟再重新提交
            long failTime = System.currentTimeMillis();
            if (!isSubmiting && failTime - sumFailTime > SUBMIT_TIME) {
                // SUBMIT_LENGTH / 2 is 524,288 bytes of distance text written in this call.
                if (sumUseTime >= SUBMIT_TIME || distancesSize >= SUBMIT_LENGTH / 2) {
                    L.i("batchInsert resubmit");
                    submit(helper.getRecords());
                }
            }
        } else {
            //如果使用时长达到30分钟或数据量达到512KB，则提交数据
            if (isSubmitSuccess && !isSubmiting && (sumUseTime >= SUBMIT_TIME || distancesSize >= SUBMIT_LENGTH / 2)) {
                L.i("batchInsert submit");
                submit(helper.getRecords());
            }
        }
    }

    /**
     * 执行提交操作。
     */
    public synchronized void submit(List<BeaconRecord> records) {
        // Without a device ID nothing is sent and the records stay stored.
        if (TextUtils.isEmpty(deviceID)) {
            return;
        }
        if (records != null && records.size() > 0) {
            // Cleared in the finally below on every path through the try.
            isSubmiting = true;
            BRTHttpRequest httpRequest = new BRTHttpRequest(this.mContext);
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("deviceID", deviceID));
            JSONArray jsonArray = new JSONArray();
            for (BeaconRecord record : records) {
                String distances = record.getDistances();
                if (!TextUtils.isEmpty(distances)) {
                    // Drops the trailing comma kept in storage, so 1.20,3.50*2, is sent as
                    // 1.20,3.50*2.
                    distances = distances.substring(0, distances.length() - 1);
                }
                JSONObject object = new JSONObject();
                try {
                    // Sent lowercase without colons, e.g. AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
                    object.put("macAddr", record.getMacAddr().replaceAll(":", "").toLowerCase());
                    object.put("startTime", record.getStartTime());
                    object.put("endTime", record.getEndTime());
                    object.put("useTime", record.getUseTime());
                    object.put("distances", distances);
                    object.put("temperature", record.getTemperature());
                    object.put("electricity", record.getElectricity());
                    object.put("hardwareType", record.getHardwareType());
                    object.put("sdkPlatform", "2");
                    object.put("sdkVersion", "v4.0.1");
                    object.put("lng", "0");
                    object.put("lat", "0");
                    object.put("addr", "");
                } catch (JSONException e) {
                    // A failing put leaves a partly filled object, which is still added to the
                    // array.
                    e.printStackTrace();
                }
                jsonArray.put(object);
            }
            // Sent under "list" so requestHttpPost nests it as a JSON array beside deviceID.
            params.add(new BasicNameValuePair("list", jsonArray.toString()));
            String result = httpRequest.requestHttpPost("https://sdk.zalvania.com/rest/analyse/batchInsert", params);
            try {
                if (result != null) {
                    // Only a JSON reply whose integer code is 200 clears the store through
                    // helper.deleteAll and sets isSubmitSuccess back to true.
                    if (!TextUtils.isEmpty(result) && new JSONObject(result).getInt("code") == 200) {
                        L.i("batchInsert successful,batchInsert delete data:" + helper.deleteAll());
                        isSubmitSuccess = true;
                    } else {
                        isSubmitSuccess = false;
                        // Records the failure time so insert waits more than 30 minutes before
                        // retrying.
                        sumFailTime = System.currentTimeMillis();
                        L.w("batchInsert failed:" + result);
                    }
                } else {
                    isSubmitSuccess = false;
                    sumFailTime = System.currentTimeMillis();
                    L.w("batchInsert result is null.");
                }
            } catch (JSONException e) {
                isSubmitSuccess = false;
                sumFailTime = System.currentTimeMillis();
                L.w("batchInsert exception." + e.getMessage());
                e.printStackTrace();
            } finally {
                isSubmiting = false;
            }
        }
    }
}
