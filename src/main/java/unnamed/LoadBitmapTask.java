package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.neusoft.saca.cloudpush.sdk.activity.ShowPhotoViewPagerActivity.PhotoPagerAdapter;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a local image no larger than the given size, caches it, adds it to the photo viewer's
 * adapter and hides the loading bar.
 */
public class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap>
{
    private final Activity activity;
    private final String path;
    private final PhotoPagerAdapter adapter;
    private final ProgressBar loadingBar;
    private final int maxWidth;
    private final int maxHeight;

    public LoadBitmapTask(Activity activity, String path, PhotoPagerAdapter adapter, ProgressBar loadingBar,
            int maxWidth, int maxHeight)
    {
        this.activity = activity;
        this.path = path;
        this.adapter = adapter;
        this.loadingBar = loadingBar;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight)
        {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = decode(options);
        if (bitmap != null)
        {
            BitmapCache.getInstance().put(path, bitmap);
        }
        return bitmap;
    }

    private Bitmap decode(BitmapFactory.Options options)
    {
        try
        {
            InputStream in = new FileInputStream(path);
            try
            {
                return BitmapFactory.decodeStream(in, null, options);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            CPLog.e("LoadBitmapTask", "can't read " + path, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        loadingBar.setVisibility(View.GONE);
        if (bitmap != null && !activity.isFinishing())
        {
            adapter.addBitmap(bitmap);
        }
    }
}
