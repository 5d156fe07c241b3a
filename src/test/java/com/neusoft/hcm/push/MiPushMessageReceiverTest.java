package com.neusoft.hcm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Job 17: Xiaomi's broadcasts reach the manifest's MiPushMessageReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MiPushMessageReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private Intent register(String action, long resultCode) {
        return new Intent(action).putExtra("command", "register")
                .putExtra("command_arguments", new String[] {"mi-reg-1"})
                .putExtra("result_code", resultCode);
    }

    @Test
    public void registrationStoresTheRegIdAndLeavesTheBadgeCount() {
        app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).edit().putString("badgeNumber", "2").commit();

        send(register("com.xiaomi.mipush.RECEIVE_MESSAGE", 0));

        assertEquals("2", app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).getString("badgeNumber", null));

        assertEquals("mi-reg-1", app.getSharedPreferences("yunPush", Context.MODE_PRIVATE).getString("miRegId", null));
        assertEquals("mi-reg-1", app.getSharedPreferences("pushToken", Context.MODE_PRIVATE).getString("miRegId", null));
    }

    @Test
    public void failedRegistrationStoresNoRegId() {
        send(register("com.xiaomi.mipush.ERROR", 70000001));

        assertNull(app.getSharedPreferences("yunPush", Context.MODE_PRIVATE).getString("miRegId", null));
        assertNull(app.getSharedPreferences("pushToken", Context.MODE_PRIVATE).getString("miRegId", null));
    }

    @Test
    public void notificationCountsTheBadgeUpAndPublishesIt() {
        app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).edit().putString("badgeNumber", "2").commit();

        send(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").putExtra("content", "hello").putExtra("topic", "all"));

        assertEquals("3", app.getSharedPreferences("badgeNumber", Context.MODE_PRIVATE).getString("badgeNumber", null));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals("com.neusoft.hcm", badge.getStringExtra("badge_count_package_name"));
        assertEquals("com.neusoft.hcm.activity.WelcomeActivity", badge.getStringExtra("badge_count_class_name"));
    }
}
