/*
 * Feeds GPS fixes, provider switches, compass sensor events, battery broadcasts and the GPSService
 * lifecycle through Robolectric shadows. Results are checked in the engine call log, toasts, the
 * gps.txt file and the shadow service state. Before each test, notification and Bluetooth
 * permissions are granted, so `answer` can assert that the pending request is the fine-location
 * one, and the wall clock is fixed.
 */
package net.galrevik.cityguide;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import unnamed.OrientationListener;

/** GPS, compass, GPSService and battery. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppRun {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Returns the shadow of the location service, looked up by its "location" service name.
     */
    ShadowLocationManager lm() {
        return shadowOf((LocationManager) app.getSystemService("location"));
    }

    /** A user who allowed notifications and Bluetooth before; a GPS that hasSystemFeature sees; a wall clock. */
    @Before
    public void device() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        // Fixing the wall clock keeps time-based output repeatable; the log check also strips the
        // date and time fields.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
    }

    /**
     * Creates log/gps.txt empty under the external files directory before start, so it exists for
     * the test to read afterwards; the assertions show the app appends GPS events to it.
     */
    File gpsLog() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "log/gps.txt");
        log.getParentFile().mkdirs();
        log.createNewFile();
        return log;
    }

    /**
     * Reads the whole file with the platform default charset.
     */
    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Calls onRequestPermissionsResult directly with request code 1: 0 grants and -1 denies. It
     * first checks that fine location is the permission actually pending.
     */
    void answer(int result) {
        assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {result});
        pump();
    }

    @Test
    public void gpsOnAsksPermissionAndFixesReachEngineAndLog() throws Exception {
        File log = gpsLog();
        lm().setProviderEnabled("network", true);
        start();
        engine("LIB_INITIALIZED", "GPSOn");
        shadowOf(app).grantPermissions(FINE);
        answer(0);
        // After the grant, the location-source settings screen is opened, as recorded by screen().
        assertTrue(screen().contains("activity started: Intent { act=android.settings.LOCATION_SOURCE_SETTINGS }"));
        Location fix = new Location("gps");
        fix.setLatitude(59.9);
        fix.setLongitude(10.75);
        fix.setSpeed(3.5f);
        fix.setBearing(90);
        fix.setAltitude(12);
        fix.setTime(1000);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        // The GPS fix is reported with its values; the network fix is reported as zeros with
        // altitude -1000 and last value 1. Provider off, provider on and GPSOff then give -2, -1
        // and -2 in the sixth argument.
        lm().simulateLocation(fix);
        lm().simulateLocation(new Location("network"));
        lm().setProviderEnabled("gps", false);
        lm().setProviderEnabled("gps", true);
        engine("GPSOff");
        assertEquals("[OnNativeGPS(59.9, 10.75, 90.0, 3.5, 1000, 7, 0, 0, 12, 280), "
                + "OnNativeGPS(0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0, -1000, 1), "
                + "OnNativeGPS(0.0, 0.0, 0.0, 0.0, 0, -2, 0, 0, -1000, 0), "
                + "OnNativeGPS(0.0, 0.0, 0.0, 0.0, 0, -1, 0, 0, -1000, 0), "
                + "OnNativeGPS(0.0, 0.0, 0.0, 0.0, 0, -2, 0, 0, -1000, 0)]", engineCalls("OnNativeGPS").toString());
        assertTrue(lm().getLocationUpdateListeners().isEmpty());
        // The timestamp of each log line is removed. A GPS fix logs coordinates with five decimals
        // plus satellites, altitude, speed and direction; a network fix is marked with '~'.
        assertTrue(text(log).replaceAll("\\d{4} [\\d:]{8}", "").equals(
                "  59.90000:10.75000 7 alt=12 spd=3.5 dir=90\r\n ~0.00000:0.00000 0\r\n Off\r\n On\r\n Off\r\n"));
    }

    @Test
    public void deniedPermissionOrProvidersOffGiveErrors() throws Exception {
        File log = gpsLog();
        lm().setProviderEnabled("network", true);
        start();
        engine("GPSOn");
        answer(-1);
        assertEquals("GPS is not permitted", latestToast());
        assertEquals(0, CityGuide.gpsOnTime);
        shadowOf(app).grantPermissions(FINE);
        // With GPS off but network on, GPSOn still proceeds, and the toast and log list only the
        // GPS provider as disabled.
        lm().setProviderEnabled("gps", false);
        engine("GPSOn");
        assertEquals("GPS error: \nGPS: disabled", latestToast());
        engine("GPSOff");
        lm().setProviderEnabled("network", false);
        // With both providers off, the error names both providers, the log records a GPS failure,
        // and no listener is registered.
        engine("GPSOn");
        assertEquals("GPS error: \nGPS: disabled\nA-GPS: disabled", latestToast());
        assertTrue(lm().getLocationUpdateListeners().isEmpty());
        lm().setProviderEnabled("gps", true);
        // Once GPS is back, exactly one listener is registered on the gps provider, and the log
        // notes A-GPS as disabled.
        engine("GPSOff", "GPSOn");
        assertEquals(1, lm().getLocationUpdateListeners("gps").size());
        assertTrue(text(log).matches("(?s).*A-GPS is On:\r\nGPS: disabled.*GPS failure:\r.*GPS is On:\r\nA-GPS: disabled.*"));
    }

    @Test
    public void minimizeStopsGpsOnlyAfterPause1() {
        shadowOf(app).grantPermissions(FINE);
        start();
        // Minimize moves the task to the back but keeps GPS running; only after GPSOn with pause1
        // does Minimize remove the listener.
        engine("GPSOn", "Minimize");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, lm().getLocationUpdateListeners().size());
        engine("GPSOn pause1", "Minimize");
        assertTrue(lm().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void compassReadingsReachEngineAndCommandRetimesOrStopsIt() {
        ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService("sensor"));
        Sensor acc = ShadowSensor.newInstance(TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(TYPE_MAGNETIC_FIELD);
        sm.addSensor(acc);
        sm.addSensor(mag);
        start();
        OrientationListener compass = activity.compass;
        engine("Compass 10");
        // The requested interval is not used as given: 10 becomes 20 and 8000 becomes 5000.
        assertEquals(20, compass.interval);
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, 0, 9.8f}).build());
        // Gravity along z combined with a field of (-30, 0, -40) gives a heading of 90 and a lean
        // of -0.0.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] {-30, 0, -40}).build());
        assertTrue(engineCalls("OnNativeDevCompasLean").get(0).matches("OnNativeDevCompasLean\\(90\\.00000\\d*, -0\\.0\\)"));
        engine("Compass 8000");
        assertEquals(5000, compass.interval);
        assertTrue(sm.hasListener(compass, mag));
        // Compass 0 stops the compass, and it stays stopped across pause, stop, restart and start.
        engine("Compass 0");
        controller.pause().stop().restart().start();
        assertFalse(sm.hasListener(compass));
        engine("Compass 50");
        // With an interval of 50, stopping the activity unregisters the listener and restarting
        // registers it again.
        controller.stop();
        assertFalse(sm.hasListener(compass));
        controller.restart().start();
        assertTrue(sm.hasListener(compass, acc));
    }

    @Test
    public void batteryLevelAndChargingReachEngine() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 200);
        // Level is reported as a percentage of scale, 90 of 200 being 45, with 1 for plugged. The
        // sticky value is read at start; the later broadcast gives 40 of 200, which is 20, with 0.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        start();
        app.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        pump();
        List<String> calls = engineCalls("OnNativeSystemMessage");
        // Keeps only the battery messages, those with code 4434.
        calls.removeIf(call -> !call.contains("(4434"));
        assertEquals("[OnNativeSystemMessage(4434, 45, 1, 0, 0, 0.0, 0.0, 0.0, 0.0), "
                + "OnNativeSystemMessage(4434, 20, 0, 0, 0, 0.0, 0.0, 0.0, 0.0)]", calls.toString());
    }

    @Test
    public void gpsServiceRunsForegroundWhileBound() {
        start();
        // Start both starts and binds GPSService.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(activity.serviceConnection));
        GPSService service = Robolectric.setupService(GPSService.class);
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("Running", running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("gps_service", running.getChannelId());
        assertEquals(14157, shadowOf(service).getLastForegroundNotificationId());
        // Removing the task makes the service stop itself and the activity unbind its connection.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.serviceConnection));
        ServiceController<GPSService> refused = Robolectric.buildService(GPSService.class);
        // If startForeground throws during create, backgroundCapable is cleared and the
        // foreground_location string is shown as a toast.
        shadowOf(refused.get()).setThrowInStartForeground(new IllegalStateException());
        refused.create();
        assertFalse(CityGuide.backgroundCapable);
        assertEquals(app.getString(com.geophone.ecdis.R.string.foreground_location), latestToast());
    }
}
