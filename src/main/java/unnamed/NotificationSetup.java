package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** GPSService's own channel for its ongoing "Running" notification (API 26+). */
public final class NotificationSetup {
    public static final String CHANNEL_ID = "gps_service";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "GPS", NotificationManager.IMPORTANCE_LOW);
    }

    // An ongoing status notification: no badge on the launcher icon.
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
