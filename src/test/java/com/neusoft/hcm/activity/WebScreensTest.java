/*
 * Opens an app page in both web screens, the X5 one (HcmWebViewForX5) and the system one
 * (HcmWebView), with the page URL and title passed as intent extras. Each test reaches the
 * shadowed system WebView, reads what it loaded and calls its WebViewClient directly to imitate
 * link taps. The JS bridge objects are built straight from the screens and their methods are
 * called as the page would. The "1" flag passed to returnButton makes back step through the page's
 * history instead of leaving it, and loginOutTime sends the user to WelcomeActivity. Some bridge
 * effects are posted to the main looper, so it is idled before they are checked.
 */
package com.neusoft.hcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.neusoft.hcm.R;

import hcmstub.HcmServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 5 and 6: an app's page in the X5 and the system web screens, and the page's JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private HcmServer server;
    /**
     * Built after the server starts because it needs the bound port; the token travels as a query
     * parameter.
     */
    private String url;

    @Before
    public void startServer() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        url = "http://127.0.0.1:" + server.getPort() + "/hcm/apps/notice.html?token=token-1";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent page() {
        // Both screens read "url" for the page to load and "name" for the title.
        return new Intent().putExtra("url", url).putExtra("name", "通知公告");
    }

    private static String nextScreen(Activity screen) {
        // Runs posted main-thread work first so a start that the bridge posted has happened.
        // getNextStartedActivity then consumes it.
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void x5ScreenLoadsThePageAndAnswersTheBridge() {
        HcmWebViewForX5 screen = SignInTest.start(HcmWebViewForX5.class, page());
        // The X5 view wraps a system WebView; the shadow and the client checks go through that
        // inner view.
        android.webkit.WebView system = (android.webkit.WebView)
                ((com.tencent.smtt.sdk.WebView) screen.findViewById(R.id.hcmWebView)).getView();
        ShadowWebView web = Shadow.extract(system);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("通知公告", ((TextView) screen.findViewById(R.id.titleText)).getText().toString());

        // A tel: link goes to the dialer instead of the page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(system, "tel:02488888888"));
        // The dialer start may be posted, so the looper is run before reading it.
        ShadowLooper.idleMainLooper();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02488888888", dial.getDataString());

        // Made directly as an inner instance of the screen, so bridge methods run without any
        // script.
        HcmWebViewForX5.JavaScriptinterface bridge = screen.new JavaScriptinterface(screen);
        bridge.touchSetButton();
        assertEquals(MoreActivity.class.getName(), nextScreen(screen));

        // A link inside the page loads in place; with the page's "1" flag, back goes back in the page.
        String next = "http://127.0.0.1:" + server.getPort() + "/hcm/apps/leave.html";
        // Returning true means the client handled the link itself, and the next line shows it did
        // so by loading the link in the same view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(system, next));
        assertEquals(next, web.getLastLoadedUrl());
        // Filled by hand so the view reports a page to go back to when the back key arrives.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(next);
        bridge.returnButton("1");
        // The flag is applied through the main looper before the key press.
        ShadowLooper.idleMainLooper();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Exactly one goBack, and the screen stays open because the page still had history.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        // A login timeout from the page leaves for WelcomeActivity and closes this screen.
        bridge.loginOutTime();
        assertEquals(WelcomeActivity.class.getName(), nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void systemScreenLoadsThePageAndAnswersTheBridge() {
        HcmWebView screen = SignInTest.start(HcmWebView.class, page());
        // Here the layout holds a system WebView itself, so no unwrapping is needed.
        android.webkit.WebView system = (android.webkit.WebView) screen.findViewById(R.id.hcmWebView);
        ShadowWebView web = Shadow.extract(system);
        assertEquals(url, web.getLastLoadedUrl());

        HcmWebView.JavaScriptinterface bridge = screen.new JavaScriptinterface(screen);
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(url + "#detail");
        bridge.returnButton("1");
        // On this screen the title bar's left button plays the part of back.
        screen.findViewById(R.id.leftButton).performClick();
        assertEquals(1, web.getGoBackInvocations());

        bridge.loginOutTime();
        assertEquals(WelcomeActivity.class.getName(), nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mailLinkWithNoMailAppKeepsTheScreen() {
        HcmWebView screen = SignInTest.start(HcmWebView.class, page());
        android.webkit.WebView system = (android.webkit.WebView) screen.findViewById(R.id.hcmWebView);
        // With this on, starting an intent that no installed app handles throws, as it does on a
        // device, and no app handles mailto here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The client still reports the link as handled.
        assertTrue(((ShadowWebView) Shadow.extract(system)).getWebViewClient().shouldOverrideUrlLoading(system, "mailto:zhangsan@example.com"));
        ShadowLooper.idleMainLooper();
        // The screen must survive that failed start and stay open.
        assertFalse(screen.isFinishing());
    }
}
