/*
 * Tells whether a string is an http or https web address.
 */
package unnamed;

import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * URL checks.
 */
public class UrlUtils
{
    /** Whether the text is a web URL (http or https, with a host). */
    public static boolean isValidUrl(String text)
    {
        // isNetworkUrl checks the scheme; WEB_URL checks the shape of the whole text.
        return URLUtil.isNetworkUrl(text) && Patterns.WEB_URL.matcher(text).matches();
    }
}
