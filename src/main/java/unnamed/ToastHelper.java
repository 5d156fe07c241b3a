/*
 * Shows text as a short toast; the caller's thread needs a Looper, normally the main thread.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message.
 */
public class ToastHelper
{
    public static void showToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
