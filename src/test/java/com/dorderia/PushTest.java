/*
 * Checks push handling under Robolectric: registering with the provider, reporting the token,
 * unregistering, showing a received push with and without notification settings, and tapping it.
 * Broadcasts reach PushReceiver only when the main looper is idled, because Robolectric queues
 * them. A tap sends the notification's PendingIntent and then creates the DorderiaActivity it
 * started, because Robolectric only records started activities. Reports are checked through sent
 * by kind and name, such as push "delivered" or "opened".
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTestBase {

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification receivePush(String title, String cid) {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", title).putExtra("message", "50% off today")
                .putExtra("action", "https://shop.example.com/sale").putExtra("cid", cid));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0.
        return shadowOf(manager).getNotification(0);
    }

    /** Taps the notification, and starts the activity its PendingIntent asks for. */
    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(DorderiaActivity.class, started).create();
    }

    @Test
    public void initializeDorderiaPushRegistersOnceAndReportsTheToken() throws Exception {
        Dorderia dorderia = init("key");
        // An empty project id starts no registration.
        dorderia.initializeDorderiaPush("");
        assertNull(shadowOf(app).getNextStartedService());

        dorderia.initializeDorderiaPush("4711");
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gms", register.getPackage());
        assertEquals("4711", register.getStringExtra("sender"));
        // The provider answers through the PendingIntent passed as "app".
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        assertTrue(Dorderia.isPushRegistered());
        JSONObject push = sent("push", "init").getJSONObject("push");
        assertEquals("token-1", push.getString("push_token"));
        // The project id used to register is reported as gcm_project_number alongside the token.
        assertEquals("4711", push.getString("gcm_project_number"));

        // Once registered, asking again starts no second registration.
        dorderia.initializeDorderiaPush("4711");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unregistrationDropsTheToken() throws Exception {
        init("key");
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        // Only the presence of "unregistered" matters to PushReceiver, which never reads its
        // value.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.dorderia"));

        assertFalse(Dorderia.isPushRegistered());
        assertNotNull(sent("push", "unregister"));
    }

    @Test
    public void receivedPushIsShownAndReportedDelivered() throws Exception {
        Dorderia dorderia = init("key");
        Notification notification = receivePush("Sale", "42");

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", notification.extras.getString(Notification.EXTRA_TEXT));
        // cid "42" arrives as a string extra and is reported as the number 42.
        assertEquals(42, sent("push", "delivered").getJSONObject("push").getLong("cid"));

        DorderiaConfig.Notification config = new DorderiaConfig.Notification();
        config.setNotificationSmallIcon(android.R.drawable.star_on);
        config.setNotificationLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        dorderia.setNotificationConfig(config);
        // With a null title the notification falls back to a fixed title and uses the icons just
        // configured.
        notification = receivePush(null, "43");

        assertEquals("Dorderia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void tappedPushIsReportedOpenedAndOpensItsUrl() throws Exception {
        init("key");
        tap(receivePush("Sale", "42"));

        assertEquals(42, sent("push", "opened").getJSONObject("push").getLong("cid"));
        // With an action URL, DorderiaActivity starts an ACTION_VIEW of it instead of the app's
        // launch intent.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example.com/sale", view.getDataString());
    }

    @Test
    public void tappedPushWithoutCampaignIdIsNotReported() throws Exception {
        init("key");
        // cid "0" parses to 0, the same value DorderiaActivity reads when there is no campaign id,
        // and no open is reported.
        tap(receivePush("Sale", "0"));

        assertNull(sent("push", "opened"));
    }
}
