package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;

import hcmstub.HcmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.TokenHelper;

/** Jobs 15 and 16: cloud push registration at app start, heartbeat, unregister, and CloudPushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class CloudPushManagerTest {

    private static final String RECEIVER_TAG = "CloudPushReceiver4User";

    private HcmServer server;
    private Application app;
    private CloudPushManager manager;
    private String controlUrl;

    @Before
    public void registerAtAppStart() throws Exception {
        server = HcmServer.start(0, new File("stubs/server/data"));
        controlUrl = "http://127.0.0.1:" + server.getPort() + "/cloudpush";
        app = RuntimeEnvironment.getApplication();
        // Android's part: CloudPushManager's bind gets the real CloudPushService's binder, and the
        // manager is started with the intent that HCMMainApplication.onCreate's init sent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudPushService.class),
                Robolectric.buildService(CloudPushService.class).create().get().onBind(new Intent()));
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals("hcmappkey", init.getStringExtra("APPKEY"));
        init.putExtra("CONTROL_URL", controlUrl);
        manager = Robolectric.buildService(CloudPushManager.class, init).create().startCommand(0, 1).get();
        waitFor(() -> receiverLogged("注册成功"));
        shadowOf(app).clearStartedServices(); // Robolectric lists the bind among them
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registrationKeepsTokenAndOtherAppKeysAreIgnored() {
        assertTrue(TokenHelper.getToken(app).endsWith("hcmappkey"));

        int handled = ShadowLog.getLogsForTag(RECEIVER_TAG).size();
        app.sendBroadcast(new Intent("com.neusoft.saca.cloudpush.sdk.REGISTRATION")
                .putExtra("APPKEY", "otherkey").putExtra("EXTRA_MESSAGE", "{}"));
        ShadowLooper.idleMainLooper();
        assertEquals(handled, ShadowLog.getLogsForTag(RECEIVER_TAG).size());
    }

    @Test
    public void queuedMessageReachesReceiverOnHeartbeat() throws Exception {
        assertEquals("{\"queued\":1}", queueMessage("hcmappkey", "hello device"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent heartbeat = shadowOf(app).getNextStartedService();
        assertEquals("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT", heartbeat.getStringExtra("EXTRA_HEART_BEAT"));
        manager.onStartCommand(heartbeat, 0, 2);

        waitFor(() -> receiverLogged("自定义消息: hello device"));
    }

    @Test
    public void unregisterClearsTokenAndStopsHeartbeat() {
        manager.onStartCommand(new Intent(app, CloudPushManager.class).putExtra("APPKEY", "hcmappkey")
                .putExtra("CONTROL_URL", controlUrl).putExtra("EXTRA_UNREGISTER", true), 0, 2);

        waitFor(() -> TokenHelper.getToken(app).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unregisterBeforeTheBindUnregisters() {
        Robolectric.buildService(CloudPushManager.class, new Intent(app, CloudPushManager.class).putExtra("APPKEY", "hcmappkey")
                .putExtra("CONTROL_URL", controlUrl).putExtra("EXTRA_UNREGISTER", true)).create().startCommand(0, 1);

        waitFor(() -> TokenHelper.getToken(app).isEmpty());
    }

    private boolean receiverLogged(String text) {
        return ShadowLog.getLogsForTag(RECEIVER_TAG).stream().anyMatch(log -> log.msg.contains(text));
    }

    /** What the console's operator does: queue a message for an app key. */
    private String queueMessage(String appKey, String message) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl + "/send").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("appKey=" + appKey + "&message=" + message.replace(" ", "+")).getBytes("UTF-8"));
        }
        return new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
