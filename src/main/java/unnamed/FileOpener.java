/*
 * Opens a file in whichever app handles its MIME type.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Hands a file to the app registered for its type.
 */
public class FileOpener
{
    /** Starts ACTION_VIEW on the file with the MIME type of its extension. */
    public static void openFile(File file, Context context)
    {
        Uri uri = Uri.fromFile(file);
        // Extension taken from the file URI, e.g. report.PDF gives PDF, lower-cased with Locale.US
        // because the type map is keyed in lower case.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // the download task opens it from the application context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
