/*
 * Drives the signed-in settings screen (MoreActivity) against a local HcmServer started fresh for
 * each test. Setup writes the server address, title colours, the lock flag and a user name into
 * shared state before any screen starts, since MoreActivity reads them on creation. Exit and
 * change user must both clear the "isSet" lock flag, start LoginActivity and finish. Change user
 * must also post updateAccessToken on NeuStringPostRequest's shared Volley queue, which the test
 * watches through a finished-request listener. The update check compares the version stored in the
 * "yunPush" preferences with the app's own version.
 */
package com.neusoft.hcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.net.NeuStringPostRequest;

import hcmstub.HcmServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the settings screen's exit, change user and update check. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    /**
     * Started on port 0 so each test gets a free port; getPort() reports the one actually bound.
     */
    private HcmServer server;

    /**
     * Runs before each test so MoreActivity starts as if sign-in had finished, with the server
     * settings pointing at this test's server.
     */
    @Before
    public void signedIn() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        // What the server settings and sign-in store: the server, and the title bar colours.
        SignInTest.settings().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("path", "hcm").putString("colorCode", "3A7BD5").putString("backColorCode", "FFFFFF")
                .putString("titleTextColorCode", "FFFFFF").commit();
        // The flag is set to true first so that assertOpensSignIn proves the screen wrote false
        // rather than merely leaving it unset.
        isLock().edit().putBoolean("isSet", true).commit();
        NeuStringPostRequest.setUserName("张三");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences isLock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("isLock", Context.MODE_PRIVATE);
    }

    private static String text(MoreActivity more, int id) {
        return ((TextView) more.findViewById(id)).getText().toString();
    }

    /**
     * The default passed to getBoolean is true, so this passes only when "false" was actually
     * written. getNextStartedActivity consumes the start, so it is called once per screen.
     */
    private static void assertOpensSignIn(MoreActivity more) {
        assertFalse(isLock().getBoolean("isSet", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void exitClearsTheLockAndOpensSignIn() {
        MoreActivity more = SignInTest.start(MoreActivity.class, new Intent());
        // The name shown must be the same one NeuStringPostRequest holds, which setup put there.
        assertEquals(NeuStringPostRequest.getUserName(), text(more, R.id.LoginuserName));
        assertEquals("1.0", text(more, R.id.versionCodeText));

        // Exit has no network step, so its effects are checked right after the click with no
        // waiting.
        more.findViewById(R.id.btn_exit).performClick();
        assertOpensSignIn(more);
    }

    /** Taps change user and returns the request it posted, once finished. */
    private static Request<?> changeUser() throws Exception {
        MoreActivity more = SignInTest.start(MoreActivity.class, new Intent());
        // The shared queue that NeuStringPostRequest sends on.
        NeuStringPostRequest.getInstance(more);
        // get(null) reads the field as a static, so one queue is shared by every screen. The
        // listener has to be attached before the click below or the request could finish unseen.
        Field queue = NeuStringPostRequest.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // Each call to changeUser gets a new list, so the second call in the test below sees only
        // its own request.
        final List<Request<?>> finished = new ArrayList<Request<?>>();
        ((RequestQueue) queue.get(null)).addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                finished.add(request);
            }
        });

        more.findViewById(R.id.changeUser).performClick();
        assertOpensSignIn(more);
        // Polls the main looper for up to about 10 s, because Volley delivers the finish there.
        SignInTest.waitFor(() -> !finished.isEmpty());
        // Only the first finished request is returned; any later ones are ignored.
        return finished.get(0);
    }

    @Test
    public void changeUserPostsUpdateAccessTokenAndOpensSignIn() throws Exception {
        // Set before the click so the posted body carries this token.
        HCMMainApplication.setRefreshToken("refresh-1");
        Request<?> request = changeUser();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/hcm/mobile.do", request.getUrl());
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        // The body itself is the failure message, so a mismatch shows what was actually posted.
        assertTrue(body, body.contains("method=updateAccessToken") && body.contains("token=refresh-1"));

        // With https on, the refresh token goes over the safe port.
        SignInTest.settings().edit().putBoolean("ischecked", true).putString("safe", "1").commit();
        // With "ischecked" true the scheme becomes https and the port is taken from "safe" ("1"),
        // not from "port". Only the URL is checked, so it does not matter that nothing answers
        // there.
        assertEquals("https://127.0.0.1:1/hcm/mobile.do", changeUser().getUrl());
    }

    @Test
    public void updateCheckComparesTheServersVersionNumerically() {
        MoreActivity more = SignInTest.start(MoreActivity.class, new Intent());
        // The server's version as the screen reads it on tap; SignInTest shows it being stored
        // there after the settings are saved.
        SharedPreferences yunPush = RuntimeEnvironment.getApplication().getSharedPreferences("yunPush", Context.MODE_PRIVATE);

        yunPush.edit().putString("mobileversion", "1.0.3").commit();
        more.findViewById(R.id.updateApk).performClick();
        assertEquals(more.getString(R.string.more_new_version, "1.0.3"), ShadowToast.getTextOfLatestToast());

        for (String notNewer : new String[] {"1.0", "1.0.0", ""}) {
            yunPush.edit().putString("mobileversion", notNewer).commit();
            more.findViewById(R.id.updateApk).performClick();
            // The version under test is the failure message, so a failing case names itself.
            assertEquals(notNewer, more.getString(R.string.more_latest_version), ShadowToast.getTextOfLatestToast());
        }
    }
}
