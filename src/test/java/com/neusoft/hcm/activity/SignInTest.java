/*
 * Covers the launcher pause, sign-in, the server settings form and the retrieve-password page
 * against a local HcmServer. Each test starts the server on a free port and points the
 * "setService" preferences at it, which every screen reads to build its URLs. Network replies
 * arrive on background threads and are delivered to the main looper, so waitFor alternates between
 * running the looper and sleeping in real time until a condition holds. The helpers settings,
 * waitFor and start are package-visible and are reused by MoreActivityTest and WebScreensTest.
 */
package com.neusoft.hcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.net.NeuStringPostRequest;
import com.tencent.smtt.sdk.WebView;

import hcmstub.HcmServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2, 3 and 10 against the HCM server stand-in: launcher, sign-in, server settings, retrieve password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * A new server for each test, stopped after it so its port is released.
     */
    private HcmServer server;

    @Before
    public void startServer() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        settings().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("path", "hcm").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The same preferences file also receives the title bar colours after a successful sign-in.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setService", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, its clock too (Volley delays image replies), until done holds, for at
     * most 10 s (Volley and AsyncTask deliver there).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of at least 20 ms give the limit of about 10 s. The loop stops as soon as the
        // condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Advances the paused looper's clock by 20 ms and runs whatever falls due, including
            // replies Volley posts with a delay.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Real time for the background network threads, which the looper clock does not drive.
            Thread.sleep(20);
        }
        // Checked once more so a timeout fails here as "timed out" rather than at a later, less
        // clear assertion.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * setClass lets callers pass a bare intent or one taken from getNextStartedActivity. setup()
     * runs the full lifecycle up to a visible, resumed screen.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Only fills the fields and taps; it does not wait, so callers wait for whatever outcome they
     * expect.
     */
    private LoginActivity signIn(String account, String passwords) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.editAccount)).setText(account);
        ((EditText) login.findViewById(R.id.editPasswords)).setText(passwords);
        login.findViewById(R.id.dologin).performClick();
        return login;
    }

    @Test
    public void launcherOpensSignInAfterThePause() {
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // Nothing is started right away; the hand-off waits for the pause.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Moving the looper clock forward 2 s is enough to run the delayed start.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void goodPasswordGetsTokensColoursAndAppsThenHome() throws Exception {
        final LoginActivity login = signIn("zhangsan", "hcm123");
        // peek leaves the start in place, so getNextStartedActivity below can still read it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(NeuStringPostRequest.getAccessToken());
        assertNotNull(HCMMainApplication.getRefreshToken());
        assertEquals("张三", NeuStringPostRequest.getUserName());
        // The colour comes back from the server during sign-in and is written to the settings.
        assertEquals("3A7BD5", settings().getString("colorCode", null));
        // The cached app list keeps the "{token}" placeholder in the app URLs.
        assertTrue(HCMMainApplication.getCachedAppJson().contains("/apps/notice.html?token={token}"));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        final LoginActivity login = signIn("zhangsan", "wrong");
        // Waits for any toast; the next line checks that it carries the server's own reason text
        // unchanged.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndAnUnreachableServerAreRefused() throws Exception {
        // Empty fields are refused before any request, so the toast is there without waiting.
        signIn("", "hcm123");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.accountAlert), ShadowToast.getTextOfLatestToast());
        signIn("zhangsan", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PasswordsAlert), ShadowToast.getTextOfLatestToast());

        // The server listens on another port, so the sign-in request cannot connect and has to end
        // in loginFailed.
        settings().edit().putString("port", "1").commit();
        signIn("zhangsan", "hcm123");
        final String failed = RuntimeEnvironment.getApplication().getString(R.string.loginFailed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsSavedFromTheSignInLinkThenTheVersionIsStored() throws Exception {
        // Cleared so the empty-save case below starts with no stored address.
        settings().edit().clear().commit();
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.SettingText).performClick();
        // Consumed here and reused as the intent for the settings screen, carrying whatever extras
        // the link added.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ConfigureSetActivity.class.getName(), next.getComponent().getClassName());

        ConfigureSetActivity set = start(ConfigureSetActivity.class, next);
        set.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入有效服务器地址！", ShadowToast.getTextOfLatestToast());
        // A refused save must write nothing.
        assertNull(settings().getString("address", null));

        ((EditText) set.findViewById(R.id.editAddress)).setText("127.0.0.1");
        ((EditText) set.findViewById(R.id.editPort)).setText(String.valueOf(server.getPort()));
        ((EditText) set.findViewById(R.id.editPath)).setText("hcm");
        set.findViewById(R.id.btn_save).performClick();
        // A valid save closes the form.
        assertTrue(set.isFinishing());
        assertEquals("127.0.0.1", settings().getString("address", null));
        assertEquals("hcm", settings().getString("path", null));

        final SharedPreferences yunPush = RuntimeEnvironment.getApplication().getSharedPreferences("yunPush", Context.MODE_PRIVATE);
        // Saving also fetches the server's app version into "yunPush"; the value MoreActivityTest
        // writes by hand has the same shape.
        waitFor(() -> "1.0.3".equals(yunPush.getString("mobileversion", null)));
    }

    @Test
    public void retrievePasswordLoadsTheServersPage() {
        RetrievePasswordActivity screen = start(RetrievePasswordActivity.class, new Intent());
        WebView webView = (WebView) screen.findViewById(R.id.retrievePasswordWebView);
        // The X5 view wraps a system WebView through getView(), and the shadow is taken from that
        // inner view.
        ShadowWebView shadow = Shadow.extract((android.webkit.WebView) webView.getView());
        // The page URL is the base URL from the settings plus "/password/index.html".
        assertEquals("http://127.0.0.1:" + server.getPort() + "/hcm/password/index.html", shadow.getLastLoadedUrl());
    }
}
