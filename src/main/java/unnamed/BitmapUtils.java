/*
 * Moves photos between memory and files: saveToFile writes raw bytes, decodeScaledBitmap reads a
 * file in two passes (bounds, then a subsampled decode), and saveBitmap re-encodes a bitmap as
 * JPEG. Every stream is closed through close in a finally block, and failures print a stack trace
 * and come back as false, null or 0 rather than as exceptions.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads the camera screens' photos: the shot's bytes to a file, a file decoded no larger
 * than the screen needs, and a bitmap back to its file as a JPEG.
 */
public class BitmapUtils
{
    /** Writes the bytes to folder/name, making the folder first; true when the file is written. */
    public static boolean saveToFile(String folder, String name, byte[] data)
    {
        File dir = new File(folder);
        // Creates the folder only when it isn't already a directory; if mkdirs fails nothing is
        // written.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return false;
        }
        FileOutputStream out = null;
        try
        {
            // An existing file of that name is overwritten.
            out = new FileOutputStream(new File(dir, name));
            out.write(data);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            close(out);
        }
    }

    /** Decodes the file with the largest power-of-two inSampleSize that still covers width x height. */
    public static Bitmap decodeScaledBitmap(String path, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sampleSize = 1;
        // Doubles while the next step still covers the target: a 4000x3000 file for 1000x750 goes
        // 1, 2, 4 and stops there because 4000/8 = 500 < 1000, giving a 1000x750 bitmap.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
        {
            sampleSize *= 2;
        }
        // Without this reset the second pass would also return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            close(in);
        }
    }

    /** Writes the bitmap to path as a JPEG; 1 when saved, 0 otherwise. */
    public static int saveBitmap(String path, Bitmap bitmap)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? 1 : 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        finally
        {
            close(out);
        }
    }

    private static void close(java.io.Closeable out)
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
