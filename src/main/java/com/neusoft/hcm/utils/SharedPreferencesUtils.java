/*
 * Keeps the most recently opened SharedPreferences in one static field, which
 * getSharePreferencesEditor edits; one of the opening methods must run first, or that editor call
 * throws NullPointerException.
 */
package com.neusoft.hcm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
* @ClassName: SharedPreferencesUtils
* @Description: 操作SharedPreferences工具类
*
*/
public class SharedPreferencesUtils
{
    private static SharedPreferences preferences = null;

    /**
     * @Description: 通过className创建SharePreference
     */
    public static SharedPreferences newInstance(Context mContext)
    {
        // The context must be an Activity; its class name becomes the preferences file name, so
        // each Activity class gets its own private file.
        Activity activity = ((Activity) mContext);

        preferences = mContext.getSharedPreferences(activity.getClass().getName(),
                Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * @Description: SharePreference存储器
     * @throws NullPointerException
     */
    public static SharedPreferences.Editor getSharePreferencesEditor()
            throws NullPointerException
    {

        if (preferences == null)
        {
            throw new NullPointerException("SharedPreferences is null , please check it !!");
        }

        return preferences.edit();
    }

    public static SharedPreferences getInstance(Context mContext, String name,
            int mode)
    {
        preferences = mContext.getSharedPreferences(name, mode);
        return preferences;

    }

    /**
     * Same as getInstance: opens the named file with the given mode and makes it the file that
     * later editor calls use.
     */
    public static SharedPreferences newInstance(Context mContext, String name,
            int mode)
    {
        preferences = mContext.getSharedPreferences(name, mode);
        return preferences;
    }
}
