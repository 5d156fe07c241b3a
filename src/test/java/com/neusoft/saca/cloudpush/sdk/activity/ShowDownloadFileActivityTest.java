package com.neusoft.saca.cloudpush.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.neusoft.hcm.R;

import hcmstub.HcmServer;

import unnamed.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Jobs 20-22: a pushed file, image or web link is opened, shown, or downloaded first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowDownloadFileActivityTest {
    private static final int FILE = MessageType.FILE.code, IMAGE = MessageType.IMAGE.code, WEBLINK = MessageType.WEBLINK.code;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HcmServer server;

    @Before
    public void runBackgroundWorkInline() {
        // downloads and image decoding run on the calling thread; their results still arrive on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Activity start(Class<? extends Activity> screen, Intent extras) {
        return Robolectric.buildActivity(screen, new Intent(extras).setClass(app, screen)).setup().get();
    }

    private Activity showFile(int type, String remote, String local) {
        return start(ShowDownloadFileActivity.class, new Intent()
                .putExtra("messagetype", type).putExtra("remotepath", remote).putExtra("localfile", local));
    }

    /** The next screen started, once the main looper has delivered the background work's result. */
    private Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void localFileIsHandedToItsViewer() throws Exception {
        File file = folder.newFile("report.txt");
        Activity screen = showFile(FILE, null, file.getPath());

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void localImageOpensThePhotoViewerWhichShowsIt() throws Exception {
        Bitmap png = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity screen = showFile(IMAGE, null, file.getPath());
        Intent viewer = nextStarted();
        assertEquals(ShowPhotoViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        ShowPhotoViewPagerActivity photos = (ShowPhotoViewPagerActivity) start(ShowPhotoViewPagerActivity.class, viewer);
        ShadowLooper.idleMainLooper();
        Bitmap shown = ((BitmapDrawable) ((ImageView) photos.viewPager.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(4, 3));
        assertEquals(View.GONE, photos.findViewById(R.id.pb_load_local).getVisibility());
    }

    @Test
    public void webLinkOpensTheBrowserScreenWhichLoadsIt() {
        String url = "https://hcm.example.com/notice.html";
        showFile(WEBLINK, null, url);
        Intent browser = nextStarted();
        assertEquals(BrowserWebActivity.class.getName(), browser.getComponent().getClassName());

        Activity web = start(BrowserWebActivity.class, browser);
        assertEquals(url, shadowOf(findWebView(web)).getLastLoadedUrl());
    }

    private static WebView findWebView(Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void remoteFileIsDownloadedThenHandedOn() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        File local = new File(folder.getRoot(), "push/notice.txt");
        showFile(FILE, "http://127.0.0.1:" + server.getPort() + "/files/notice.txt", local.getPath());

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(local), view.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/www/files/notice.txt").toPath()),
                Files.readAllBytes(local.toPath()));
    }

    @Test
    public void missingRemoteFileIsNeitherKeptNorOpened() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        File local = new File(folder.getRoot(), "gone.txt");
        showFile(FILE, "http://127.0.0.1:" + server.getPort() + "/files/gone.txt", local.getPath());

        assertNull(nextStarted());
        assertFalse(local.exists());
    }
}
