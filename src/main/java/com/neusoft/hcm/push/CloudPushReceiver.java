/*
 * Receives broadcasts from the cloudpush SDK, drops any whose APPKEY extra is not the end of the
 * stored token, then branches on the intent action. A registration receipt parses the JSON message
 * into a RegisterMessage and writes the token, a success text and the ANC URL into the extras
 * bundle. An unregistration receipt clears the stored token, and every other action is only
 * logged.
 */
package com.neusoft.hcm.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.JsonHelper;
import unnamed.RegisterMessage;
import unnamed.TokenHelper;

/**
 * 此类用来接收cloudpush SDK所发出的广播消息
 */
public class CloudPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // 只处理发给本应用的广播
        String appKey = intent.getStringExtra("APPKEY");

        // The filter compares by suffix: a stored token ending in the broadcast's key passes, and
        // any other token returns before any action is examined.
        if(!TokenHelper.getToken(context).endsWith(appKey)) {
            return;
        }

        if ("com.neusoft.saca.cloudpush.sdk.REGISTRATION".equals(intent.getAction())) {
            // 消息类型为注册回执
            String message = intent.getStringExtra("EXTRA_MESSAGE");
            String extra = intent.getStringExtra("EXTRA_EXTRA");
            // Only the ANC URL is taken from the parsed message; the extra read just above is
            // overwritten below with a text built from the token.
            RegisterMessage registerMessage = JsonHelper.fromJson(message,
                    RegisterMessage.class);

            String token = bundle.getString("DEVICE_TOKEN");
            extra = "注册成功。tokenID : " + token;
            bundle.putString("EXTRA_MESSAGE", null);
            bundle.putString("DEVICE_TOKEN", token);
            bundle.putString("EXTRA_EXTRA", extra);
            bundle.putString("ANC_URL", registerMessage.getAncUrl());

            Log.d("CloudPushReceiver4User", "注册成功。tokenID : " + message);

        } else if ("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION".equals(intent
                .getAction())) {
            // 消息类型为反注册回执
            String message = intent.getStringExtra("EXTRA_MESSAGE");
            String extra = "反注册成功。 " + message;
            // Uses the application context; this is the only branch that changes stored state.
            TokenHelper.clearToken(context.getApplicationContext());
            Log.d("CloudPushReceiver4User", extra);

        } else if ("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED".equals(intent
                .getAction())) {
            // 消息类型为自定义消息
            Log.d("CloudPushReceiver4User",
                    "接收到推送下来的自定义消息: " + bundle.getString("EXTRA_MESSAGE"));
        } else if ("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED".equals(intent
                .getAction())) {
            Log.d("CloudPushReceiver4User", "接收到推送下来的通知");
            Log.d("CloudPushReceiver4User",
                    "接收到推送下来的通知: " + bundle.getString("EXTRA_MESSAGE"));
        } else if ("com.neusoft.saca.cloudpush.sdk.ACTION_CONNECTION_CLOSE".equals(intent
                .getAction())) {
            Log.d("CloudPushReceiver4User",
                    "receive close action intent - " + intent.getAction());
        } else if ("com.neusoft.saca.cloudpush.sdk.ACTION_CONNECTION_OPEN".equals(intent
                .getAction())) {
            Log.d("CloudPushReceiver4User",
                    "receive push-open action intent - " + intent.getAction());
        } else {
            // Actions not listed above fall through to this log and change nothing.
            Log.d("CloudPushReceiver4User", "Unhandled intent - " + intent.getAction());
        }
    }
}
