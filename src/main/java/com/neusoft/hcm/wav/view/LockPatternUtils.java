package com.neusoft.hcm.wav.view;

import android.content.Context;

/**
 * Keeps the gesture lock's pattern.
 */
public class LockPatternUtils
{
    private final Context mContext;

    public LockPatternUtils(Context context)
    {
        mContext = context;
    }
}
