/*
 * Returns the picture and preview sizes a camera reports, read straight from the Camera.Parameters
 * the caller already holds.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

/**
 * The picture and preview sizes that a camera supports.
 */
public class CameraSizeHelper
{
    public static List<Camera.Size> getPictureSizes(Camera.Parameters parameters)
    {
        return parameters.getSupportedPictureSizes();
    }

    public static List<Camera.Size> getPreviewSizes(Camera.Parameters parameters)
    {
        return parameters.getSupportedPreviewSizes();
    }
}
