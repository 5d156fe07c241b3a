/*
 * Handles Huawei push callbacks. A new token goes to TokenHelper and is also saved as
 * "huaweitoken" in the "yunPush" store. Each pass-through message raises the stored app badge
 * count by one and shows the new count on the launcher icon.
 */
package com.huawei.android.hms.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import unnamed.BadgeHelper;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import unnamed.TokenHelper;

/**
 * 华为推送接收类
 */
public class HuaweiPushReceiver extends PushReceiver {

    /**
     * Token处理
     */
    @Override
    public void onToken(Context context, String token, Bundle bundle) {
        TokenHelper.handleToken(context,token);
        SharedPreferencesUtils.getInstance(context, "yunPush", 21);
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
        editor.putString("huaweitoken",token);
        editor.commit();
    }

    /**
     * 透传消息处理
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // If no count is stored yet, it counts from "0".
            SharedPreferences preferences = SharedPreferencesUtils.getInstance(context, "badgeNumber", 22);
            String storedNumber = preferences.getString("badgeNumber",null);
            if(storedNumber == null || storedNumber.equals("")){
                storedNumber = "0";
            }
            // Example: a stored "4" becomes "5", which is saved and then shown. A non-numeric
            // stored value throws here; the catch logs it, and the stored count and the badge stay
            // unchanged.
            String badgeNumber = String.valueOf(Integer.parseInt(storedNumber) + 1);
            SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
            //保存角标数值
            editor.putString("badgeNumber",badgeNumber);
            editor.commit();
            BadgeHelper.setBadge(context , Integer.parseInt(badgeNumber));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false whether or not the badge update succeeded.
        return false;
    }

}
