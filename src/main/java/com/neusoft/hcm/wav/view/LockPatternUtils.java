/*
 * Keeps the hash in the private "lockPattern" preferences under one key. Saving, checking and
 * clearing each open that file through preferences. Saving and checking share patternToHash, so a
 * drawing matches only when it visits the same cells in the same order.
 */
package com.neusoft.hcm.wav.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the gesture lock's pattern: stores its SHA-1 hash, checks a drawn pattern against it, clears it.
 */
public class LockPatternUtils
{
    private static final String PREFS_NAME = "lockPattern";
    private static final String KEY_PATTERN = "pattern";

    /**
     * The context is used only to open the preferences on each call; nothing is cached.
     */
    private final Context mContext;

    public LockPatternUtils(Context context)
    {
        mContext = context;
    }

    /** 保存手势密码 */
    public void saveLockPattern(List<LockPatternView.Cell> pattern)
    {
        // commit writes synchronously, so a checkPattern right after sees the new hash.
        preferences().edit().putString(KEY_PATTERN, patternToHash(pattern)).commit();
    }

    /** 检查手势密码是否与保存的一致 */
    public boolean checkPattern(List<LockPatternView.Cell> pattern)
    {
        String saved = preferences().getString(KEY_PATTERN, null);
        return saved != null && saved.equals(patternToHash(pattern));
    }

    /** 清除手势密码 */
    public void clearLock()
    {
        preferences().edit().remove(KEY_PATTERN).commit();
    }

    private SharedPreferences preferences()
    {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 图案按点的序号(0-8)转成字节后取SHA-1 */
    private static String patternToHash(List<LockPatternView.Cell> pattern)
    {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++)
        {
            LockPatternView.Cell cell = pattern.get(i);
            // Cells are numbered row by row from 0 to 8, so (0,0),(1,1),(2,2) becomes the bytes
            // 0,4,8.
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
            {
                // Masking with 0xff keeps negative bytes from sign-extending. That gives two hex
                // digits per byte, and 40 characters for the 20-byte SHA-1.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-1 is an algorithm every Java platform must provide, so this unchecked rethrow is
            // not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
