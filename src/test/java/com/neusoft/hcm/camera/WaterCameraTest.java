/*
 * Tests the watermark camera check-in flow: shooting with WaterCameraActivity, confirming in
 * WaterPhotoActivity or TakeWaterPhotoActivity, and uploading the photo to a local HcmServer. The
 * ShotCamera shadow feeds a small real JPEG from setUp into the picture callback, and NATIVE
 * graphics mode makes Bitmap encoding produce real bytes. The check-in extras built by checkIn
 * travel from the camera to the photo screen, whose "sure" button uploads and then either finishes
 * with RESULT_OK or shows the server's reason. Results are checked against the files the server
 * stored. The size chooser and the camera's reopening after a pause are also tested.
 */
package com.neusoft.hcm.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;

import com.neusoft.hcm.R;

import hcmstub.HcmServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: watermark camera check-in and photo upload to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WaterCameraTest.ShotCamera.class)
public class WaterCameraTest {

    /** Robolectric's camera hands the JPEG callback no bytes; this one hands it the test's shot. */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp fills it before
         * any camera is built.
         */
        static byte[] shot;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the JPEG callback at once, on the caller's thread, with the test's bytes; the
            // shutter and raw callbacks are never called.
            jpeg.onPictureTaken(shot, real);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HcmServer server;

    @Before
    public void setUp() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        // A 64×48 solid blue image encoded at quality 90 gives a small valid JPEG. Any change made
        // to it later shows up as different bytes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShotCamera.shot = jpeg.toByteArray();
        // Mounted external storage and the camera feature are both set before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Cleared first so only one camera is known: a front-facing one at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent checkIn(Class<? extends Activity> screen) {
        // The same extras the photo screen is expected to pass on, with the upload URL pointing at
        // this test's server and "flag" set to true.
        return new Intent(app, screen).putExtra("date", "2024-05-06").putExtra("time", "09:01")
                .putExtra("empName", "张三").putExtra("location", "沈阳浑南").putExtra("longitude", "123.4")
                .putExtra("latitude", "41.7").putExtra("id", "R1").putExtra("deviceToken", "dev-token")
                .putExtra("uploadUrl", "http://127.0.0.1:" + server.getPort() + "/mobile/upload.do")
                .putExtra("flag", true);
    }

    private ActivityController<WaterCameraActivity> camera() {
        // setup() runs the lifecycle up to resume, which opens the camera.
        return Robolectric.buildActivity(WaterCameraActivity.class, checkIn(WaterCameraActivity.class)).setup();
    }

    private ShadowActivity.IntentForResult shoot(WaterCameraActivity camera) {
        // ShotCamera answers within the click, so the started activity is already recorded when
        // the click returns.
        camera.findViewById(R.id.tack_pic).performClick();
        return shadowOf(camera).getNextStartedActivityForResult();
    }

    /** A photo screen from the intent, its "sure" tapped, waited on until it closes or shows a toast. */
    private Activity confirm(Class<? extends Activity> screen, Intent intent) throws Exception {
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(R.id.sure).performClick();
        // Stops at whichever comes first, so success and refusal both end the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
        return activity;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 10 s without failing; callers check the outcome themselves.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            // Runs delivered replies; the sleep lets the upload thread make progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private File photoFile() throws Exception {
        // A temporary file holding the raw shot, for screens that are handed a path directly.
        File file = File.createTempFile("shot", ".jpg");
        Files.write(file.toPath(), ShotCamera.shot);
        return file;
    }

    @Test
    public void aShotOpensThePhotoScreenWithTheExtras() throws Exception {
        ShadowActivity.IntentForResult started = shoot(camera().get());

        // The photo screen is started for a result with request code 12.
        assertEquals(12, started.requestCode);
        assertEquals(WaterPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        // The file at "path" holds the raw shot, so nothing has been drawn on it yet at this
        // point.
        assertArrayEquals(ShotCamera.shot, Files.readAllBytes(new File(started.intent.getStringExtra("path")).toPath()));
        // 0 is the only camera id added in setUp.
        assertEquals(0, started.intent.getIntExtra("cameraPosition", -1));
        for (String extra : new String[] {"date", "time", "empName", "location", "longitude", "latitude", "id", "deviceToken", "uploadUrl"}) {
            // Each extra must arrive unchanged; the extra's name is the failure message.
            assertEquals(extra, checkIn(WaterCameraActivity.class).getStringExtra(extra), started.intent.getStringExtra(extra));
        }
    }

    @Test
    public void confirmUploadsTheWatermarkedPhotoAndClosesTheCameraWithOk() throws Exception {
        WaterCameraActivity camera = camera().get();
        ShadowActivity.IntentForResult started = shoot(camera);

        Activity photo = confirm(WaterPhotoActivity.class, started.intent);

        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // lastUploadId names the most recent upload, whose stored file is read back.
        byte[] stored = Files.readAllBytes(server.uploadedFile(server.lastUploadId()).toPath());
        // The server received exactly what is now at "path", so the photo screen rewrote that file
        // before sending it.
        assertArrayEquals(Files.readAllBytes(new File(started.intent.getStringExtra("path")).toPath()), stored);
        // 0xFF then 0xD8 are the JPEG start-of-image bytes, so the upload is still a JPEG.
        assertEquals(0xFF, stored[0] & 0xFF);
        assertEquals(0xD8, stored[1] & 0xFF);
        // Bytes that differ from the raw shot show that the watermark was applied.
        assertFalse(Arrays.equals(ShotCamera.shot, stored));

        // Hands the photo screen's result back to the camera, which must then close with RESULT_OK
        // as well.
        shadowOf(camera).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void takeWaterPhotoReturnsTheStoredFileId() throws Exception {
        File photo = photoFile();
        Activity screen = confirm(TakeWaterPhotoActivity.class,
                checkIn(TakeWaterPhotoActivity.class).putExtra("path", photo.getPath()));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server's file id comes back as the "fileId" result extra.
        String fileId = shadowOf(screen).getResultIntent().getStringExtra("fileId");
        // The stored upload matches the file's bytes as they are after the confirm.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(server.uploadedFile(fileId).toPath()));
    }

    @Test
    public void aRefusalShowsTheReasonAndKeepsTheScreenOpen() throws Exception {
        Intent noToken = checkIn(TakeWaterPhotoActivity.class).putExtra("path", photoFile().getPath());
        // Without the device token the server refuses the upload.
        noToken.removeExtra("deviceToken");

        Activity screen = confirm(TakeWaterPhotoActivity.class, noToken);

        // The server's reason is shown as is, and the screen stays open so the user can try again.
        assertEquals("missing token", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void chooseOptimalSizePicksByRatioThenByHeightAlone() {
        WaterCameraActivity activity = camera().get();
        // Package-visible, so the test can build Camera.Size values from it.
        Camera camera = activity.camera;

        Camera.Size byRatio = activity.chooseOptimalSize(Arrays.asList(camera.new Size(1440, 1080),
                camera.new Size(1280, 720), camera.new Size(800, 450)), 1920, 1080);
        // Target 1920×1080 is 16:9. 1280×720 and 800×450 are 16:9 too, while 1440×1080 is 4:3. Of
        // the two matches, 1280×720 is expected: its height, 720, is nearer to 1080 than 450 is.
        assertEquals(camera.new Size(1280, 720), byRatio);

        Camera.Size byHeight = activity.chooseOptimalSize(Arrays.asList(camera.new Size(640, 480),
                camera.new Size(800, 600), camera.new Size(320, 240)), 1920, 1080);
        // No size is 16:9, so the ratio gives no match. 800×600 is expected, the one whose height,
        // 600, is nearest to 1080.
        assertEquals(camera.new Size(800, 600), byHeight);

        Camera.Size portrait = activity.chooseOptimalSize(Arrays.asList(camera.new Size(1440, 1080),
                camera.new Size(1280, 720), camera.new Size(800, 450)), 1080, 1920);
        // A portrait target of 1080×1920 gives the same answer as landscape, so orientation does
        // not change the choice.
        assertEquals(camera.new Size(1280, 720), portrait);
    }

    @Test
    public void oneCameraOfTheFacingIsOpenedAndAPauseWithoutStopReopensIt() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A second front camera at id 1; only the first of that facing, id 0, must be opened.
        ShadowCamera.addCameraInfo(1, front);
        ActivityController<WaterCameraActivity> controller = camera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A pause followed by a resume without a stop must leave a camera open.
        controller.pause().resume();
        assertNotNull(controller.get().camera);
    }
}
