package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for JPush's cn.jpush.android.service.JCommonService (JPush's Android SDK is not served
 * by Maven Central): the Service that the app extends and declares so that JPush's core can run
 * in the app's process. The stand-in has no JPush core to bind to, so it offers no binder.
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
