/*
 * Returns an id generated once per installation and kept in private preferences.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CommonUtil
{
    /** An id made once for this installation and kept in the push SDK's preferences. */
    public static String getUniqueId(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("cloudpush", Context.MODE_PRIVATE);
        String id = sp.getString("uniqueId", null);
        if (id == null)
        {
            // First call only: a random UUID without its dashes, 32 hex characters, committed
            // synchronously so every later call and every restart reads the same value.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("uniqueId", id).commit();
        }
        return id;
    }
}
