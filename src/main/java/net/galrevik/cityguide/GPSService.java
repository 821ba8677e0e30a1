/*
 * Keeps the app running in the foreground for location work by showing an ongoing notification.
 * onCreate builds that notification only on Android 8.0 and later and then calls startForeground;
 * if the notification cannot be built or the call fails, it sets CityGuide.backgroundCapable to
 * false. When the app's task is removed, onTaskRemoved unbinds the service from CityGuide, removes
 * the notification and stops the service.
 */
package net.galrevik.cityguide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.geophone.ecdis.R;

import unnamed.NotificationSetup;

public class GPSService extends Service {
    /**
     * A plain Binder with no methods of its own: clients can bind, but there is nothing on it to
     * call.
     */
    public final Binder binder;

    public GPSService() {
        binder = new Binder();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        Notification notification = null;

        // Below API 26 no notification is built, so the service never enters the foreground there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The channel has to be registered before any notification that uses it is shown.
                NotificationChannel notificationChannel = NotificationSetup.createChannel();
                NotificationSetup.configureChannel(notificationChannel);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Intent appIntent = new Intent(this, CityGuide.class);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping
                // the notification opens CityGuide.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder notificationBuilder = NotificationSetup.newBuilder(this);
                notificationBuilder.setSmallIcon(R.drawable.notification_icon);
                notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                notificationBuilder.setContentText("Running");
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later this shows the notification at once instead of after
                    // the system's usual foreground delay.
                    notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = notificationBuilder.build();
            } catch (Exception e) {
            }
        }

        // The notification is null here on older versions and whenever a step above threw; the
        // service then stays an ordinary background service.
        if (notification == null) {
            CityGuide.backgroundCapable = false;
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the foreground service type is passed explicitly as location;
                // both branches use the same notification id.
                startForeground(14157, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(14157, notification);
            }
        }
        catch (Exception e) {
            // startForeground can throw when the system refuses the foreground start; the user
            // then sees a long toast and background use is switched off.
            CityGuide.backgroundCapable = false;
            String message = this.getString(R.string.foreground_location);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // CityGuide.instance has to be non-null here; unbinding, then removing the notification
        // with stopForeground(true) and calling stopSelf shuts the service down once its task is
        // gone.
        CityGuide.instance.unbindGpsService();
        stopForeground(true);
        stopSelf();
    }
}
