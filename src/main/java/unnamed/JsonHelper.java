/*
 * Parses JSON into a given class through one shared Gson instance, reused on every call.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * Turns JSON text into objects, on gson.
 */
public class JsonHelper
{
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls)
    {
        return GSON.fromJson(json, cls);
    }
}
