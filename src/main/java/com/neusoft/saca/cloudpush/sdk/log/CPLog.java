/*
 * Static wrappers pass the tag, the message and, for errors, the throwable straight to
 * android.util.Log.
 */
package com.neusoft.saca.cloudpush.sdk.log;

import android.util.Log;

/**
 * The cloud push SDK's log.
 */
public class CPLog
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
    }
}
