/*
 * Runs as a started, unbindable Service that connects the app to the push service over AIDL.
 * onStartCommand reads the app key, console URL, device token and id from the intent; with both
 * key and URL it calls startNotificationService, which binds on first use or reuses the live
 * binder to register, unregister or re-register. Because binding is asynchronous, the
 * register-or-unregister choice is stored in isRegister and the RegInfo values in fields, and
 * onServiceConnected reads them when the bind completes. Start intents without a key and URL
 * either send a heartbeat over the binder or ask SacaCloudPush to resume.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;

import java.util.List;

public class CloudPushManager extends Service
{

    private static final String TAG = "CloudPushManager";

    /**
     * Class name matched against running services to find which package hosts the push service,
     * and used as the bind target.
     */
    private static final String CP_SERVICE_NAME = CloudPushService.class.getName();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; register and unRegister
     * dereference it without a check, so they run only where it has just been set or tested.
     */
    private ICloudPushService cloudPushIf;

    private String mHttpUrl;

    private String mAppKey;

    private String mDeviceToken = null;

    private String mPackageName = null;

    private String mUniqueId;

    private boolean mDebug = false;

    private AsyncTask<ICloudPushService, Integer, Integer> mTask;

    private boolean isRegister = true;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service; it only works through start
        // intents.
        return null;
    }

    private ServiceConnection cloudPushConn = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            CPLog.d(TAG, "onServiceConnected");
            cloudPushIf = ICloudPushService.Stub.asInterface(service);

            // Built from the fields at connect time, so the values onStartCommand stored before
            // bindService are the ones sent.
            RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken, mUniqueId,
                    mPackageName);

            if (isRegister)
            {
                register(regInfo);
            }
            else
            {
                unRegister(regInfo);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Any RemoteException from the stale proxy is only printed; clearing the field makes
            // the next start intent take the binding path again.
            if (cloudPushIf != null)
            {
                try
                {
                    cloudPushIf.disconnect();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            cloudPushIf = null;
        }
    };

    @Override
    public void onDestroy()
    {
        CPLog.d(TAG, "onDestroy");
        if (cloudPushIf != null)
            disconnect();
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name)
    {
        CPLog.d(TAG, "stopService");
        return super.stopService(name);
    }

    private void disconnect()
    {
        if (cloudPushIf != null)
        {
            try
            {
                cloudPushIf.disconnect();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        // Clearing the connection makes a second call skip unbindService.
        if (cloudPushConn != null)
        {
            unbindService(cloudPushConn);
            cloudPushConn = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        CPLog.d(TAG, "onStartCommand");
        // With START_STICKY the system may restart the service with a null intent; in that case
        // nothing is done.
        if (intent != null)
        {
            String appKey = intent.getStringExtra("APPKEY");

            String httpUrl = intent
                    .getStringExtra("CONTROL_URL");// 控制台URL

            String deviceToken = intent
                    .getStringExtra("DEVICE_TOKEN");
            String uuid = intent.getStringExtra("IMEI");

            mDebug = intent.getBooleanExtra("DEBUG", false);
            // An IMEI extra always replaces the id; otherwise the first id computed by CommonUtil
            // is kept across later starts.
            if (uuid != null)
            {
                mUniqueId = uuid;
            }

            if (mUniqueId == null)
            {
                mUniqueId = CommonUtil.getUniqueId(getApplicationContext());
            }
            mPackageName = getPackageName();

            boolean bResume = intent.getBooleanExtra(
                    "EXTRA_RESUME", false);
            boolean bUnRegister = intent.getBooleanExtra(
                    "EXTRA_UNREGISTER", false);
            if ((appKey != null) && (httpUrl != null))
            { // 新服务运行初始化
                CPLog.d(TAG, "start register.");
                // 判断是否为新的appKey
                boolean isNewApp = false;
                // On the first start mAppKey is null, so "k1".equals(null) is false and isNewApp
                // is true; a later start with "k1" again gives false.
                if (!appKey.equals(mAppKey))
                {
                    isNewApp = true;
                }

                mAppKey = appKey;
                mHttpUrl = httpUrl;

                // A missing token keeps the previous one; if none was ever given, the literal text
                // "null" is sent in RegInfo.
                mDeviceToken = deviceToken == null ? mDeviceToken : deviceToken;
                if (mDeviceToken == null)
                    mDeviceToken = "null";

                startNotificationService(mAppKey, isNewApp, bResume, bUnRegister);
            }
            else
            {
                CPLog.d(TAG, "start heartbeat");
                if (intent != null)
                {
                    String extra = intent.getStringExtra("EXTRA_HEART_BEAT");
                    // A heartbeat is sent only when the extra names the heartbeat action and the
                    // binder is live; every other case, including a live binder with no heartbeat
                    // extra, asks SacaCloudPush to resume.
                    if ("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT".equals(extra)
                            && cloudPushIf != null)
                    {
                        CPLog.d(TAG, "onStartCommand send heartbeat.");
                        try
                        {
                            cloudPushIf.heartbeat();
                        }
                        catch (RemoteException e)
                        {
                            CPLog.e(TAG, "start heartbeat error.", e);
                        }
                    }
                    else
                    {
                        // 重新链接
                        CPLog.d(TAG, "cloudPushIf = null, start reconnect.");
                        SacaCloudPush.resumePush(getApplicationContext());
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * 获取当前运行的推送服务进程
     *
     * @param context
     * @return String 运行推送服务的包名，未找到时为null
     */
    private String getRunningCloudPushServicePkg(Context context)
    {
        String runningPkg = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to 10000 running services and stops at the first whose class name matches;
        // the result is that service's package.
        List<ActivityManager.RunningServiceInfo> runningList = activityManager.getRunningServices(10000);
        if (runningList.size() > 0)
        {
            for (int i = 0; i < runningList.size(); i++)
            {
                if (runningList.get(i).service.getClassName().equals(CP_SERVICE_NAME))
                {
                    runningPkg = runningList.get(i).service.getPackageName();
                    break;
                }
            }
        }
        return runningPkg;
    }

    /**
     * 初始化并连接通知服务
     *
     * @param appkey
     * @param isNewApp
     * @param preDisconnect
     * @param bUnRegister
     */
    private void startNotificationService(String appkey, boolean isNewApp,
            boolean preDisconnect, boolean bUnRegister)
    {
        // When not connected, only the unregister flag is kept here. onServiceConnected does the
        // register or unregister once the bind completes.
        if (cloudPushIf == null)
        {
            CPLog.d(TAG, "connection to remote service...");
            isRegister = !bUnRegister;

            Intent i = new Intent();

            // Prefers a push service already running in any package and falls back to this app's
            // own package when none is found.
            String pkgName = getRunningCloudPushServicePkg(this);
            if (null == pkgName)
            {
                pkgName = getPackageName();
            }
            CPLog.d(TAG, "cloudPushIf pkgName =" + pkgName);
            ComponentName comp = new ComponentName(pkgName, CloudPushService.class.getName());
            i.setComponent(comp);

            i.putExtra("APPKEY", appkey);
            bindService(i, cloudPushConn, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound: unregister takes precedence over every other flag.
            if (bUnRegister &&  cloudPushIf != null) {
                RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken, mUniqueId,
                        mPackageName);
                unRegister(regInfo);

            } else {
                // preDisconnect comes from EXTRA_RESUME; the session is disconnected on the same
                // binder and then registered again below.
                if (preDisconnect && cloudPushIf != null)
                {
                    try
                    {
                        cloudPushIf.disconnect();
                    }
                    catch (RemoteException e)
                    {
                        CPLog.e(TAG, "stop pre connection error.", e);
                    }
                }

                // Re-registers only for a new app key or a resume: the same key without
                // EXTRA_RESUME does nothing, while the same key with it disconnects and registers
                // again.
                if ((isNewApp || preDisconnect) && cloudPushIf != null)
                {
                    RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken, mUniqueId,
                            mPackageName);
                    regInfo.setUniqueId(mUniqueId);
                    register(regInfo);
                }
            }

        }
    }

    private void register(RegInfo regInfo)
    {
        try
        {
            // setDebug shares the try with register, so a RemoteException from register skips it.
            cloudPushIf.register(mHttpUrl, regInfo);
            cloudPushIf.setDebug(mDebug);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            CPLog.e(TAG, "register", e);
        }
    }

    private void unRegister(RegInfo regInfo)
    {
        try
        {
            // Errors are printed and logged only; the caller gets no result either way.
            cloudPushIf.unregister(mHttpUrl, regInfo);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            CPLog.e(TAG, "unregister", e);
        }
    }
}
