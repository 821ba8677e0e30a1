package unnamed;

import android.app.Notification;

public final class BuilderOptions {
    // API 31+: show the foreground service notification at once instead of after a delay.
    public static void apply(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
