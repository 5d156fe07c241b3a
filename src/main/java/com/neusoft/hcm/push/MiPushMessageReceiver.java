/*
 * Handles Xiaomi push callbacks. Message callbacks record the content and one address field in
 * public fields. Only a notification arrival also raises the badge count, which is kept as a
 * string under "badgeNumber" in shared preferences and shown through BadgeHelper. Command results
 * store a successful registration ID through TokenHelper and as "miRegId" in the "yunPush"
 * preferences, then show the stored badge count again without changing it.
 */
package com.neusoft.hcm.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import unnamed.BadgeHelper;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import unnamed.TokenHelper;

public class MiPushMessageReceiver extends PushMessageReceiver {
    /**
     * These fields keep the last values seen by the callbacks; nothing in this class reads them
     * back.
     */
    public String mRegId;
    public String mReason;
    public String mTopic;
    public String mAlias;
    public String mUserAccount;
    public String mStartTime;
    public String mEndTime;
    public String mMessage;
    public String mCommand;

    public long mResultCode = -1;

    @Override
    public void onNotificationMessageArrived(Context context,
                                             final MiPushMessage message) {
        mMessage = message.getContent();
        // Only the first non-empty of topic, alias and user account is recorded; a message
        // carrying both a topic and an alias sets just mTopic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

        SharedPreferences sp = SharedPreferencesUtils.getInstance(context, "badgeNumber", 22);
        String badgeNumber = sp.getString("badgeNumber", null);
        // A missing or empty stored count counts as zero; a non-numeric one would make parseInt
        // below throw NumberFormatException.
        if(badgeNumber == null || badgeNumber.equals("")){
            badgeNumber = "0";
        }

        int numberLocal;
        numberLocal = Integer.parseInt(badgeNumber);
        // Example: a stored "4" is written back as "5" and the badge is set to 5.
        String badger = String.valueOf(numberLocal+1);
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
        editor.putString("badgeNumber", badger);
        // commit writes synchronously, so the new count is stored before the badge is shown.
        editor.commit();

        BadgeHelper.setBadge(context,numberLocal+1);
    }

    @Override
    public void onNotificationMessageClicked(Context context,
                                             final MiPushMessage message) {
        // A click records the same fields as an arrival but leaves the badge count alone.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, final MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null: with one argument cmdArg2 is null, and with none both
        // are.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
                .get(1) : null);
        if ("register".equals(command)) {
            // In every branch, a non-zero result code leaves the fields and stored values
            // unchanged.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                TokenHelper.saveRegId(context,mRegId);

                // sp is not read here; the editor is fetched with no argument right after
                // getInstance for "yunPush", and every write in this class keeps that order.
                SharedPreferences sp = SharedPreferencesUtils.getInstance(context, "yunPush", 21);
                SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
                editor.putString("miRegId", mRegId);
                editor.commit();
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                // The two arguments of accept-time are taken as start and end time, in that order.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

        SharedPreferences sp = SharedPreferencesUtils.getInstance(context, "badgeNumber", 22);
        String badgeNumber = sp.getString("badgeNumber", null);
        if(badgeNumber == null || badgeNumber.equals("")){
            badgeNumber = "0";
        }
        // A command result brings no message: the stored count is shown again, not counted up.
        int numberLocal = Integer.parseInt(badgeNumber);
        String badger = String.valueOf(numberLocal);
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
        editor.putString("badgeNumber", badger);
        editor.commit();

        // This runs after every command result, whatever the command or result code.
        BadgeHelper.setBadge(context,numberLocal);

    }

    @Override
    public void onReceiveRegisterResult(Context context,
                                        final MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        // Repeats the register branch of onCommandResult, so both paths write the same ID to the
        // same places and a second call just overwrites it.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                TokenHelper.saveRegId(context,mRegId);

                SharedPreferences sp = SharedPreferencesUtils.getInstance(context, "yunPush", 21);
                SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
                editor.putString("miRegId", mRegId);
                editor.commit();
            }
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Pass-through messages update the fields only; the badge count is not touched.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }
}
