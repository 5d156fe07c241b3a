/*
 * Downloads remotePath into localPath on a background thread, then on the main thread hides the
 * optional progress bar and passes the file to FileOpener. doInBackground returns the file on
 * success and null on any failure, and onPostExecute uses that null to skip opening.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a pushed file to its local path, then hands it to the app registered for its type.
 */
public class DownloadTask extends AsyncTask<Void, Void, File>
{
    private static final String TAG = "DownloadTask";

    private final Context context;
    private final ProgressBar progressBar;// 下载完成时隐藏，可为 null
    private final String remotePath;
    private final String localPath;

    public DownloadTask(Context context, ProgressBar progressBar, String remotePath, String localPath)
    {
        this.context = context;
        this.progressBar = progressBar;
        this.remotePath = remotePath;
        this.localPath = localPath;
    }

    @Override
    protected File doInBackground(Void... params)
    {
        File file = new File(localPath);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(remotePath).openConnection();
            try
            {
                // Any status but 200 ends the task before the file or its folder is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    CPLog.d(TAG, "download failed: " + connection.getResponseCode() + " " + remotePath);
                    return null;
                }
                // Creates missing parent folders first so the FileOutputStream can open.
                File folder = file.getParentFile();
                if (folder != null)
                {
                    folder.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop; each chunk writes
                    // only the n bytes just read.
                    for (int n; (n = in.read(buffer)) > 0;)
                    {
                        out.write(buffer, 0, n);
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                return file;
            }
            finally
            {
                // Disconnects on every path, including the early return and exceptions.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            CPLog.e(TAG, "download failed: " + remotePath, e);
            // Deletes whatever part of the file was written before the error, so a truncated
            // download isn't left to be opened later.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file)
    {
        // Runs on the main thread; the bar is hidden whether or not the download worked.
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
        if (file != null)
        {
            FileOpener.openFile(file, context);
        }
    }
}
