/*
 * Tests the home screen built from a cached JSON app list: tabs in the indicator, a grid of apps
 * per tab, and item taps that open the web page screen with the server's base URL, the app's path
 * and the access token put in. Each test runs against a local HcmServer whose address lives in the
 * settings store that SignInTest.settings returns, and SignInTest.start builds the screen.
 */
package com.neusoft.hcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.adapter.HBFragmentPagerAdapter;
import com.neusoft.hcm.fragment.BaseFragment;
import com.neusoft.hcm.net.NeuStringPostRequest;

import hcmstub.HcmServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: home tabs and app grids from the server's app list; a tap opens the app's page with the token. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private HcmServer server;

    @Before
    public void startServer() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        SignInTest.settings().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("path", "hcm").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tabsAndGridsFromTheListAndATapOpensTheAppWithTheToken() throws Exception {
        // The cached list must be in place before the screen starts, because the tabs are built
        // from it.
        HCMMainApplication.setCachedAppJson(new String(Files.readAllBytes(Paths.get("stubs/server/data/apps.json")), StandardCharsets.UTF_8));
        // The token that replaces the placeholder in app URLs.
        NeuStringPostRequest.setAccessToken("token-1");
        MainActivity home = SignInTest.start(MainActivity.class, new Intent());

        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.id_indicator);
        // Two tabs, one per top-level entry of the list; the title shows the first tab's name.
        assertEquals(2, tabs.getChildCount());
        assertEquals("通讯录", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("工作", ((TextView) home.findViewById(R.id.titleText)).getText().toString());

        ViewPager pager = (ViewPager) home.findViewById(R.id.id_pager);
        final GridView grid = (GridView) pager.findViewById(R.id.sectionContent);
        assertEquals(3, grid.getChildCount());
        assertEquals("考勤打卡", ((TextView) grid.getChildAt(1).findViewById(R.id.btnText)).getText().toString());
        final NetworkImageView icon = (NetworkImageView) grid.getChildAt(0).findViewById(R.id.btn);
        // Waits until the grid's first icon has arrived from the server and is drawn as a bitmap.
        SignInTest.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);

        View app = grid.getChildAt(0);
        grid.performItemClick(app, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("com.neusoft.hcm.activity.HcmWebViewForX5", next.getComponent().getClassName());
        // The page URL is scheme, address, port and path from the settings followed by the app's
        // own path, with the token filled in.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/hcm/apps/notice.html?token=token-1", next.getStringExtra("url"));
        assertEquals("通知公告", next.getStringExtra("name"));
        // Opening an app also finishes the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void moreThanThreeTabsOrNoCachedListStillOpenTheHome() {
        HCMMainApplication.setCachedAppJson("[{\"name\":\"a\",\"items\":[]},{\"name\":\"b\",\"items\":[]},"
                + "{\"name\":\"c\",\"items\":[]},{\"name\":\"d\",\"items\":[]}]");
        MainActivity home = SignInTest.start(MainActivity.class, new Intent());
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.id_indicator);
        // Four entries still give four tabs, and the fourth is reachable by a tap.
        assertEquals(4, tabs.getChildCount());
        tabs.getChildAt(3).performClick();
        assertEquals("d", ((TextView) home.findViewById(R.id.titleText)).getText().toString());

        // The cached list is gone when the app's process was restarted on the home screen.
        HCMMainApplication.setCachedAppJson(null);
        // Passes as long as starting with no cached list doesn't throw.
        SignInTest.start(MainActivity.class, new Intent());
    }

    @Test
    public void withHttpsOnATapUsesTheSafePortAndALinkWithoutPlaceholderOpensAsItIs() throws Exception {
        // With ischecked on, URLs switch to https and the port saved under safe, 8443 here.
        SignInTest.settings().edit().putBoolean("ischecked", true).putString("safe", "8443").commit();
        // Two apps: x has a {token} placeholder, y has none and must open unchanged apart from the
        // base URL.
        HCMMainApplication.setCachedAppJson("[{\"name\":\"a\",\"items\":[{\"name\":\"s\",\"appList\":["
                + "{\"name\":\"x\",\"url\":\"/apps/x.html?token={token}\",\"icon\":\"/icons/notice.png\"},"
                + "{\"name\":\"y\",\"url\":\"/apps/y.html\",\"icon\":\"/icons/notice.png\"}]}]}]");
        NeuStringPostRequest.setAccessToken("token-1");
        String[] expected = {"https://127.0.0.1:8443/hcm/apps/x.html?token=token-1", "https://127.0.0.1:8443/hcm/apps/y.html"};
        for (int i = 0; i < 2; i++) {
            // A fresh home each round, since a tap finishes the home screen.
            MainActivity home = SignInTest.start(MainActivity.class, new Intent());
            GridView grid = (GridView) home.findViewById(R.id.sectionContent);
            grid.performItemClick(grid.getChildAt(i), i, 0);
            assertEquals(expected[i], shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        }
    }

    @Test
    public void aPageInsertedBeforeTheOthersShowsAtItsPosition() throws Exception {
        HCMMainApplication.setCachedAppJson(new String(Files.readAllBytes(Paths.get("stubs/server/data/apps.json")), StandardCharsets.UTF_8));
        MainActivity home = SignInTest.start(MainActivity.class, new Intent());
        // Reads the private adapter by reflection to insert a page directly.
        Field field = MainActivity.class.getDeclaredField("fragmentPagerAdapter");
        field.setAccessible(true);
        HBFragmentPagerAdapter adapter = (HBFragmentPagerAdapter) field.get(home);
        BaseFragment inserted = new BaseFragment();
        // setJson with an empty array and index 0 gives the page its data before it is added.
        inserted.setJson(new JSONArray(), 0);

        adapter.addItem(0, inserted);
        assertTrue(inserted.isAdded());
        // The inserted page must be added and its view placed in the pager itself.
        assertSame(home.findViewById(R.id.id_pager), inserted.getView().getParent());
    }
}
