package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A received push: the bundle as the push client delivers it. */
public final class PushMessage {
    public final Bundle data;
    // built from the bundle's notification keys by the receiver
    public PushNotification notification;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    // The data payload: the entries without the push client's own keys.
    public Map<String, String> getData() {
        Map<String, String> map = new HashMap<>();
        for (String key : data.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) continue;
            map.put(key, data.getString(key));
        }
        return map;
    }
}
