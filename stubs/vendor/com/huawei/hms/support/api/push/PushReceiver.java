package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;

/**
 * Stand-in for the Huawei push SDK's com.huawei.hms.support.api.push.PushReceiver (the SDK is not
 * served by Maven Central). Like the SDK's, it is a BroadcastReceiver that turns the push
 * service's broadcasts into callbacks; the app's receiver overrides them.
 *
 * Broadcasts and their extras (the intent's extras are handed on as the Bundle):
 * - com.huawei.android.push.intent.REGISTRATION with "device_token" (byte[], UTF-8): onToken.
 * - com.huawei.android.push.intent.RECEIVE with "msg_data" (byte[]): a pass-through message, onPushMsg.
 */
public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // Only these two actions are handled and any other broadcast is dropped, whereas the SDK's
        // receiver also reports notification events and push state through further callbacks.
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            byte[] token = intent.getByteArrayExtra("device_token");
            if (token != null) {
                onToken(context, new String(token, Charset.forName("UTF-8")), extras);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            byte[] msg = intent.getByteArrayExtra("msg_data");
            if (msg != null) {
                onPushMsg(context, msg, extras);
            }
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }
}
