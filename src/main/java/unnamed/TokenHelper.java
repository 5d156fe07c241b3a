/*
 * Stores push tokens as separate keys in one private preferences file, each write committed
 * synchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push tokens: the cloud push device token, and the tokens that the vendors' push
 * services hand to the app.
 */
public class TokenHelper
{
    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences("pushToken", Context.MODE_PRIVATE);
    }

    /** The cloud push device token, or "" while none is kept. */
    public static String getToken(Context context)
    {
        // Empty string, not null, when no token was saved or after clearToken.
        return preferences(context).getString("token", "");
    }

    public static void saveToken(Context context, String token)
    {
        preferences(context).edit().putString("token", token).commit();
    }

    public static void clearToken(Context context)
    {
        preferences(context).edit().remove("token").commit();
    }

    /** Huawei's push token. */
    public static void handleToken(Context context, String token)
    {
        // Kept under its own key, apart from the cloud push token, so the two never overwrite each
        // other.
        preferences(context).edit().putString("huaweiToken", token).commit();
    }

    /** Xiaomi's registration id. */
    public static void saveRegId(Context context, String regId)
    {
        // Also its own key in the same file.
        preferences(context).edit().putString("miRegId", regId).commit();
    }
}
