package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (the SDK is not
 * served by Maven Central). Like the SDK's, it is a BroadcastReceiver that turns the push
 * service's broadcasts into callbacks; the app's receiver overrides the ones it needs.
 *
 * Broadcasts and their extras:
 * - com.xiaomi.mipush.RECEIVE_MESSAGE with "command" (String), "command_arguments" (String[]) and
 *   "result_code" (long, 0 = success, default -1): a command result, given to onCommandResult;
 *   for the "register" command also to onReceiveRegisterResult (its first argument is the reg id).
 * - com.xiaomi.mipush.RECEIVE_MESSAGE without "command": a message with "content", "topic",
 *   "alias", "user_account" (Strings) and "notified" (boolean): a notification that the user
 *   clicked goes to onNotificationMessageClicked, otherwise to onReceivePassThroughMessage.
 * - com.xiaomi.mipush.MESSAGE_ARRIVED with the message extras: onNotificationMessageArrived.
 * - com.xiaomi.mipush.ERROR with the command extras: a failed command, handled like a result.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";

    public static final String COMMAND_REGISTER = "register";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            // The stub runs every callback right here on the broadcast thread, while the SDK's
            // receiver hands the intent to its own message-handling service, which calls them
            // later.
            onNotificationMessageArrived(context, message(intent));
        } else if (ACTION_ERROR.equals(action)
                || (ACTION_RECEIVE_MESSAGE.equals(action) && intent.hasExtra("command"))) {
            MiPushCommandMessage result = commandResult(intent);
            onCommandResult(context, result);
            if (COMMAND_REGISTER.equals(result.getCommand())) {
                onReceiveRegisterResult(context, result);
            }
        } else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = message(intent);
            if (intent.getBooleanExtra("notified", false)) {
                onNotificationMessageClicked(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    private static MiPushMessage message(Intent intent) {
        return new MiPushMessage(intent.getStringExtra("content"), intent.getStringExtra("topic"),
                intent.getStringExtra("alias"), intent.getStringExtra("user_account"));
    }

    private static MiPushCommandMessage commandResult(Intent intent) {
        String[] arguments = intent.getStringArrayExtra("command_arguments");
        List<String> list = arguments == null ? null : new ArrayList<String>(Arrays.asList(arguments));
        return new MiPushCommandMessage(intent.getStringExtra("command"), list,
                intent.getLongExtra("result_code", -1));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
