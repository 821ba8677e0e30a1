/*
 * Starts the messaging service with push and token intents and checks the resulting notifications,
 * the error toast and the engine calls for the token. Notifications created by engine commands and
 * the running notification at start are checked too. `push` clears earlier notifications, so each
 * check sees only the one that push created.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages and the token; notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppRun {
    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The push client starts the messaging service with the message's bundle. */
    private Notification push(String... keysAndValues) {
        // Arguments are read as key/value pairs; an odd count would index past the end.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234");
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Clearing first means getNotification(0) returns this push's notification, or null if it
        // posted none.
        manager().cancelAll();
        Robolectric.buildService(FBNotificator.class, intent).create().startCommand(0, 1);
        pump();
        return shadowOf(manager()).getNotification(0);
    }

    private static String shown(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushShowsANotificationByTheTitleAndBodyRules() {
        start();
        // Notification title and body win over the data title.
        Notification n = push("gcm.n.title", "Taxi", "gcm.n.body", "Car arrives", "title", "Data");
        assertEquals("Taxi / Car arrives", shown(n));
        assertEquals("cityguide_push", n.getChannelId());
        // With a notification body but no title, the data title is used, and taxiorder becomes the
        // text.
        assertEquals("Data / Order 17", shown(push("gcm.notification.body", "Car arrives", "title", "Data", "taxiorder", "Order 17")));
        assertEquals(" / Order 2", shown(push("taxiorder", "Order 2")));
        // Without a taxiorder or a notification body, no notification is shown.
        assertNull(push("title", "Data", "text", "no body"));
    }

    @Test
    public void aFailingPushShowsItsErrorAsAToast() {
        start();
        // A push with no extras at all fails, and the toast contains "null".
        Robolectric.buildService(FBNotificator.class, new Intent("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
        pump();
        assertTrue(latestToast().contains("null"));
    }

    private Intent tokenIntent() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null && !started.hasExtra("FBNotificatorToken"));
        return started;
    }

    @Test
    public void tokenAtStartAndNewTokenReachTheEngine() {
        start();
        Intent started = tokenIntent();
        String token = started.getStringExtra("FBNotificatorToken");
        assertNotNull(token);
        // The token reaches the engine only when the token intent is handed back to the activity,
        // as it is here and again after the new-token event.
        controller.newIntent(started);
        Robolectric.buildService(FBNotificator.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "t2")).create().startCommand(0, 1);
        pump();
        controller.newIntent(tokenIntent());
        assertEquals(java.util.Arrays.asList("OnSetToken(251, 0, " + token + ")", "OnSetToken(251, 0, t2)"), engineCalls("OnSetToken"));
    }

    @Test
    public void runningNotificationAtFirstStartAndEngineNotifications() {
        start();
        Notification running = shadowOf(manager()).getNotification(14157);
        assertEquals("CityGuide / Running", shown(running));
        assertEquals(app.getPackageName() + ".channel_id", running.getChannelId());
        // The running notification, id 14157, cannot be cleared.
        assertTrue((running.flags & Notification.FLAG_NO_CLEAR) != 0);
        // The command is split on '|' into id 7, title and text; the notification goes to a
        // high-importance channel with auto-cancel, no-clear and lights.
        engine("Notification+7|Ferry|Leaves at 9");
        Notification n = shadowOf(manager()).getNotification(7);
        assertEquals("Ferry / Leaves at 9", shown(n));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS,
                n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS));
    }
}
