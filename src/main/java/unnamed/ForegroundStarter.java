package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundStarter {
    // API 29+: go foreground as a location service; id 14157 as in GPSService's pre-Q branch.
    public static void start(Service service, Notification notification) {
        service.startForeground(14157, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
