package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import net.galrevik.cityguide.GPSService;

public final class ServiceUtils {
    /**
     * Starts GPSService (it goes foreground itself) and binds it. The application context is used
     * because CityGuide.unbindGpsService unbinds through getApplication().
     */
    public static boolean bindGpsService(Context context, ServiceConnection connection) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, GPSService.class);
        app.startService(intent);
        return app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // ServiceUtils keeps no state (the binding is undone by CityGuide.unbindGpsService in onStop),
    // so there is nothing to release.
    public static void cleanup() {
    }
}
