/*
 * Sends the vendor push broadcasts to the app's own package under Robolectric and checks what the
 * manifest's receiver stores: the device token in two preference files, and a badge count that
 * rises with each pass-through message and is broadcast.
 */
package com.huawei.android.hms.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.Charset;
import java.util.List;

/** Job 18: Huawei's broadcasts reach the manifest's HuaweiPushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Runs the receiver's onReceive before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tokenIsStored() {
        // The token arrives as UTF-8 bytes and must be stored as text.
        send(new Intent("com.huawei.android.push.intent.REGISTRATION")
                .putExtra("device_token", "hw-token-1".getBytes(Charset.forName("UTF-8"))));

        assertEquals("hw-token-1", app.getSharedPreferences("yunPush", Context.MODE_PRIVATE).getString("huaweitoken", null));
        assertEquals("hw-token-1", app.getSharedPreferences("pushToken", Context.MODE_PRIVATE).getString("huaweiToken", null));
    }

    @Test
    public void passThroughMessagesCountTheBadgeUpAndPublishIt() {
        send(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", new byte[] {1, 2}));

        // The count is kept as a string: one message gives "1".
        assertEquals("1", app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).getString("badgeNumber", null));

        send(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", new byte[] {3}));

        assertEquals("2", app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).getString("badgeNumber", null));
        // The last recorded broadcast is the badge update, carrying 2 as badge_count.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }
}
