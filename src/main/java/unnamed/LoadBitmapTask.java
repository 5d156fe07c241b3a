/*
 * Runs decodeScaledBitmap for one path in the background, caches the result under that path, and
 * on the main thread hands it to the photo pager's adapter.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.neusoft.saca.cloudpush.sdk.activity.ShowPhotoViewPagerActivity.PhotoPagerAdapter;

/**
 * Decodes a local image scaled down to about the given size, caches it, adds it to the photo viewer's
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
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(path, maxWidth, maxHeight);
        if (bitmap != null)
        {
            // Cached before returning so a later lookup of the same path can skip decoding; a
            // failed decode caches nothing.
            BitmapCache.getInstance().put(path, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // The loading bar goes away even when decoding failed.
        loadingBar.setVisibility(View.GONE);
        // A finishing activity gets no bitmap, so a late result isn't added to a closing screen.
        if (bitmap != null && !activity.isFinishing())
        {
            adapter.addBitmap(bitmap);
        }
    }
}
