/*
 * Reads a push bundle's title and body, preferring the short key prefix and falling back to the
 * long one.
 */
package unnamed;

import android.os.Bundle;

/** The notification keys of a push bundle: "gcm.n.<key>", or the older "gcm.notification.<key>". */
public final class NotificationBundle {
    public final String title;
    public final String body;

    public NotificationBundle(Bundle data) {
        title = getString(data, "title");
        body = getString(data, "body");
    }

    public static boolean isNotification(Bundle data) {
        // Any single key with either prefix is enough, even a key other than title or body.
        for (String key : data.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return true;
        }
        return false;
    }

    private static String getString(Bundle data, String key) {
        String value = data.getString("gcm.n." + key);
        // Null when neither key is present.
        return value != null ? value : data.getString("gcm.notification." + key);
    }
}
