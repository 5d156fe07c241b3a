/*
 * Drives the real app from launch to the home screen against a local HcmServer, saving a PNG of
 * each screen. Activities are chained by hand: each screen's started intent is read from its
 * shadow and rebuilt with Robolectric, while the main looper is advanced in small steps so network
 * replies and delayed work get through.
 */
package com.neusoft.hcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import hcmstub.HcmServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example run, not part of the normal test run (surefire's default names leave it out):
 * `mvn -B -o test -Dtest=StartExample`. Starts the HCM server stand-in, launches WelcomeActivity
 * in the real application, signs in as zhangsan and saves a screenshot of each screen it reaches
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void launchSignInAndHome() throws Exception {
        // Port 0 lets the server take any free port, read back through getPort.
        HcmServer server = HcmServer.start(0, new File("stubs/server/data"));
        try {
            // Points the app's server settings at the local server before any activity reads them.
            RuntimeEnvironment.getApplication().getSharedPreferences("setService", Context.MODE_PRIVATE).edit()
                    .putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                    .putString("path", "hcm").commit();
            Activity welcome = Robolectric.buildActivity(com.neusoft.hcm.activity.WelcomeActivity.class).setup().get();
            screenshot(welcome, "welcome");

            // Advances the main looper by 2 seconds so anything the welcome screen posted with a
            // delay up to then runs, including the start of the next screen read below.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Activity login = next(welcome);
            ((EditText) login.findViewById(R.id.editAccount)).setText("zhangsan");
            ((EditText) login.findViewById(R.id.editPasswords)).setText("hcm123");
            screenshot(login, "sign-in");

            login.findViewById(R.id.dologin).performClick();
            // Polls up to 500 rounds of 20 ms of looper time plus 20 ms of real sleep, about 20 s,
            // until sign-in starts another activity; the sleep gives network threads real time to
            // answer.
            for (int i = 0; i < 500 && shadowOf(login).peekNextStartedActivity() == null; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            Activity home = next(login);
            for (int i = 0; i < 50; i++) { // the icons arrive from the server
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Proves sign-in led to the home screen.
            assertEquals("com.neusoft.hcm.activity.MainActivity", home.getClass().getName());
            screenshot(home, "home");
        } finally {
            // Stopped even when a step fails.
            server.stop();
        }
    }

    private static Activity next(Activity from) throws Exception {
        // Takes the next recorded started intent and builds that activity with it, so its extras
        // reach the new screen; with no started activity the intent is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
