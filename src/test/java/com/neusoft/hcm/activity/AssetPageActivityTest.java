/*
 * Checks the service agreement and privacy policy screens: each must show its title, load its HTML
 * page from the app's assets, and finish when the left title-bar button is tapped.
 */
package com.neusoft.hcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.neusoft.hcm.R;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 11 and 12: the service agreement and privacy policy pages from the assets. */
@RunWith(RobolectricTestRunner.class)
public class AssetPageActivityTest {

    private void assertShowsPage(Class<? extends Activity> screen, int webViewId, String page, String title) {
        // An explicit intent naming the screen, as the app would start it.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup();
        Activity activity = controller.get();

        assertEquals(title, ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        WebView webView = (WebView) activity.findViewById(webViewId);
        // The app's WebView wraps a platform WebView reached through getView; that one's
        // Robolectric shadow records the last URL loaded.
        android.webkit.WebView system = (android.webkit.WebView) webView.getView();
        assertEquals("file:///android_asset/" + page, ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(system)).getLastLoadedUrl());

        activity.findViewById(R.id.leftButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void protocolScreenShowsTheAgreementAndCloses() {
        assertShowsPage(ProtocolActivity.class, R.id.protocolWebView, "protocol.html", "服务协议");
    }

    @Test
    public void privacyScreenShowsThePolicyAndCloses() {
        assertShowsPage(PrivacyPolicyActivity.class, R.id.privacypolicyWebView, "privacypolicy.html", "隐私政策");
    }
}
