package com.neusoft.saca.cloudpush.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;

/**
 * The bound service that talks to the push console for CloudPushManager.
 */
public class CloudPushService extends Service
{
    private final ICloudPushService.Stub mBinder = new ICloudPushService.Stub()
    {
        @Override
        public void register(String url, RegInfo regInfo)
        {
        }

        @Override
        public void unregister(String url, RegInfo regInfo)
        {
        }

        @Override
        public void heartbeat()
        {
        }

        @Override
        public void disconnect()
        {
        }

        @Override
        public void setDebug(boolean debug)
        {
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
