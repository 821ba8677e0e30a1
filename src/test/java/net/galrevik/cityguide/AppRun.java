/*
 * Base for Robolectric tests that run CityGuide as a fresh process each time. newProcess puts
 * CityGuide's mutable statics back to their class-load values, resets the shadow engine and sets
 * up the device: android_id, install-time permissions, external storage size, and the GPS and GL
 * features. start builds and resumes the activity, hands the map view its surface and pumps.
 * engine queues commands through ShadowCityGuide and pumps so the app takes them. pump is the
 * shared way to let background threads and the main looper settle, and screen, latestToast and
 * engineCalls read back what the app showed or called.
 */
package net.galrevik.cityguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs CityGuide as the system starts it, on a device with an android_id and external storage. */
public abstract class AppRun {
    /**
     * Filled on the first newProcess call and reused by every later run; final statics are never
     * reset, and restored values are the same objects, so a mutable object held there keeps
     * changes made by earlier runs.
     */
    private static Map<Field, Object> firstValues;

    protected Application app;
    protected ActivityController<CityGuide> controller;
    protected CityGuide activity;

    /** Each run is a new process: CityGuide's statics as they were when the class was loaded. */
    @Before
    public void newProcess() throws Exception {
        if (firstValues == null) {
            firstValues = new HashMap<>();
            for (Field field : CityGuide.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    firstValues.put(field, field.get(null));
                }
            }
        }
        // Must come before the restore below, which would drop the only reference to the running
        // recorder; a stop time of 0 ends SounderTimer's read loop.
        if (CityGuide.audioRunnable != null) {
            CityGuide.audioRunnable.stopTime = 0; // the recorder of an earlier run ends with its process
        }
        for (Map.Entry<Field, Object> entry : firstValues.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        ShadowCityGuide.reset();
        app = RuntimeEnvironment.getApplication();
        // A fixed android_id, so every run sees the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1d3c9e7f20a4d8");
        // normal permissions, which a device grants at install
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.VIBRATE", "android.permission.BLUETOOTH", "android.permission.FOREGROUND_SERVICE",
                "android.permission.FOREGROUND_SERVICE_LOCATION");
        // The external files dir reports 1<<20 blocks, half of them (1<<19) free and available.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        FeatureInfo gps = new FeatureInfo();
        gps.name = PackageManager.FEATURE_LOCATION_GPS;
        FeatureInfo gles = new FeatureInfo();
        // Declares an OpenGL ES version feature; GPS is both listed as available and switched on.
        gles.reqGlEsVersion = 0x30002;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(gps);
        shadowOf(app.getPackageManager()).setSystemFeature(gps.name, true);
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(gles);
    }

    protected CityGuide start(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, as
        // the system does on launch.
        controller = Robolectric.buildActivity(CityGuide.class, intent).setup();
        activity = controller.get();
        // Only when CityGuide made a map view: every callback gets surfaceCreated first, then
        // surfaceChanged with the view's own size, the order SurfaceView uses.
        if (CityGuide.mapView != null) {
            // the window system hands the view its surface
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(CityGuide.mapView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, CityGuide.mapView.getWidth(), CityGuide.mapView.getHeight());
        }
        pump();
        return activity;
    }

    protected CityGuide start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Queues engine commands and lets the app take them. */
    protected void engine(String... commands) {
        // The app takes commands only while pump runs, so their effects are visible once this
        // returns.
        for (String command : commands) {
            ShadowCityGuide.command(command);
        }
        pump();
    }

    /** Lets the app's threads and the main looper run until nothing is left to do. */
    protected void pump() {
        // Ten rounds of a 20 ms sleep, about 200 ms of real time for background threads, each
        // followed by running what is due on the main looper; an interrupt ends it early.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void write(File file, String text, Charset charset) throws IOException {
        // Creates missing parent folders first, so a path under a folder that does not yet exist
        // can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static List<String> engineCalls(String name) {
        return ShadowCityGuide.calls(name);
    }

    /** What a user would see, a line each: toasts, dialogs with their buttons, notifications, activities started. */
    protected List<String> screen() {
        List<String> lines = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            lines.add("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, marked (closed), so the lines cover every
            // dialog since start.
            String line = "dialog: " + (dialog.isShowing() ? "" : "(closed) ") + dialog.getClass().getSimpleName();
            if (dialog instanceof AlertDialog) {
                line += " \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"";
                // From -3 to -1: the DialogInterface neutral, negative and positive buttons,
                // skipping those absent or without text.
                for (int which = -3; which <= -1; which++) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getText().length() > 0) {
                        line += " [" + button.getText() + "]";
                    }
                }
            }
            lines.add(line);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started;
        // getNextStartedActivity takes each intent off the queue, so a started activity is listed
        // once, while toasts and dialogs are listed again on every call.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            lines.add("activity started: " + started);
        }
        return lines;
    }
}
