/*
 * Resolves resource ids from type and name at run time.
 */
package unnamed;

import android.content.Context;

/**
 * Looks up the app's resources by name, as the cloud push SDK's screens do (the SDK ships without its own R).
 */
public class ResourceHelper
{
    /** The id of the resource of this type ("layout", "id", "string", ...) and name in the app's own package. */
    public static int getIdentifier(Context context, String type, String name)
    {
        // getIdentifier returns 0 when no such resource exists, so a misspelled name yields 0, not
        // an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
