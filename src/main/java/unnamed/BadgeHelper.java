/*
 * Broadcasts a badge count together with the package and launcher activity class that launchers
 * use to find the icon.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon through the launchers' common badge broadcast.
 */
public class BadgeHelper
{
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** Publishes count as the badge of the app's launcher activity. */
    public static void setBadge(Context context, int count)
    {
        // The launch intent's component gives the launcher activity's class name;
        // getLaunchIntentForPackage returns null for an app without one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
        {
            // No launcher activity: no icon to put a badge on.
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // count goes out unchanged, so 0 is sent as is.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
