/*
 * Both public entry points build the same service intent through managerIntent and start
 * CloudPushManager with it; resumePush only adds EXTRA_RESUME set to true. The manifest meta-data
 * is read again on every call.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

/**
 * Entry point of the cloud push SDK: starts CloudPushManager with the app key and the control URL
 * that the manifest's meta-data (APPKEY, CONTROL_URL) names.
 */
public class SacaCloudPush
{
    private static final String TAG = "SacaCloudPush";

    public static void init(Context context)
    {
        context.startService(managerIntent(context));
    }

    public static void resumePush(Context context)
    {
        Intent intent = managerIntent(context);
        intent.putExtra("EXTRA_RESUME", true);
        context.startService(intent);
    }

    private static Intent managerIntent(Context context)
    {
        Intent intent = new Intent(context, CloudPushManager.class);
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // With no meta-data the intent goes out without either extra; a key that is missing or
            // not a string is put as null.
            if (metaData != null)
            {
                intent.putExtra("APPKEY", metaData.getString("APPKEY"));
                intent.putExtra("CONTROL_URL", metaData.getString("CONTROL_URL"));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The lookup is for this app's own package; a failure is only logged, and the intent
            // is still returned and started.
            CPLog.e(TAG, "no meta-data", e);
        }
        return intent;
    }
}
