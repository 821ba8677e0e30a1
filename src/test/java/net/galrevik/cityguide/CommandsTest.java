/*
 * Runs the app's text commands under Robolectric and checks what they start or change. This covers
 * activities and choosers, clipboard reads, dialogs, toasts, notifications, vibration, screen
 * orientation, network state, garbage-collection throttling and commands held until "OpenGLReady".
 * Each test calls start() to launch the activity and sends commands through engine(). Results are
 * read from shadows or from engineCalls(), whose entries are formatted strings of the app's
 * callbacks. Time-dependent checks set SystemClock and idle the main looper to move time forward.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.*;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Surface;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

/** Engine commands for links, messages, orientation, network, GC and deferred work. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends AppRun {
    /**
     * Sends one command and returns the next activity the application started, or null if none
     * was.
     */
    private Intent run(String command) {
        engine(command);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Unwraps the target intent from a chooser.
     */
    private static Intent inner(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linksAndSharingStartTheirActivities() throws Exception {
        start();
        assertEquals("https://example.org", run("WWW https://example.org").getDataString());
        Intent dial = run("PHONE 555");
        assertEquals(Intent.ACTION_DIAL + " tel:555", dial.getAction() + " " + dial.getDataString());
        // SendToMessanger goes through a chooser, while 2ClipBoard starts its share intent
        // directly.
        assertEquals("hi", inner(run("SendToMessanger hi")).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("copy me", run("2ClipBoard copy me").getStringExtra(Intent.EXTRA_TEXT));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "pasted"));
        // A text clip is passed back through OnSetEditText.
        engine("FromClipBoard");
        assertEquals("OnSetEditText(pasted)", engineCalls("OnSetEditText").get(0));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://x/y")));
        // A clip holding only a URI produces no OnSetEditText, so the count stays at one.
        engine("FromClipBoard");
        assertEquals(1, engineCalls("OnSetEditText").size());
        // Only the package part before the colon is used.
        assertEquals("com.x.y", run("SwitchTo com.x.y:z").getPackage());
        // Once taxiterminal.ini exists in the data folder, its trimmed package line, past the "#"
        // comment, replaces the package the command names.
        Files.write(new File(CityGuide.externalPath, "taxiterminal.ini").toPath(), "#comment\n  ru.taxi \n".getBytes());
        assertEquals("ru.taxi", run("SwitchTo com.x.y").getPackage());
    }

    @Test
    public void emailAttachmentGoesThroughTheProviderAndIsDeletedAfterTheChooser() throws Exception {
        start();
        File file = new File(CityGuide.externalPath, "track.gpx");
        file.createNewFile();
        engine("EMAIL a@b.c|body|" + file);
        // The mail goes out through a chooser started for result with request code 57761, and the
        // result for that code is what deletes the attachment.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(57761, chooser.requestCode);
        Intent mail = inner(chooser.intent);
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is passed as a content URI under the app's FileProvider authority, not as
        // a file path.
        assertEquals("com.geophone.ecdis.provider", uri.getAuthority());
        assertTrue(file.exists());
        // A result for the chooser, here code 0 with no data, deletes the attached file.
        shadowOf(activity).receiveResult(chooser.intent, 0, null);
        assertFalse(file.exists());

        // With a missing attachment the app shows a toast yet still opens the chooser, this time
        // under request code -1, and the recipient "a" yields no EXTRA_EMAIL.
        engine("EMAIL a|text|/none.txt");
        assertEquals("Cannot find file\n/none.txt", latestToast());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(-1, chooser.requestCode);
        assertFalse(inner(chooser.intent).hasExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void messagesToastsNotificationsAndVibration() {
        start();
        // The text after "msg" becomes an alert's message, with a neutral OK button.
        engine("msgHello");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The toastlong and toastshort prefixes choose the toast duration, and the rest of the
        // command is the text.
        engine("toastlong long one");
        assertEquals("long one " + Toast.LENGTH_LONG, latestToast() + " " + ShadowToast.getLatestToast().getDuration());
        engine("toastshort short one");
        assertEquals("short one " + Toast.LENGTH_SHORT, latestToast() + " " + ShadowToast.getLatestToast().getDuration());
        engine("PaymentOK");
        assertEquals("Payment successfull", latestToast());
        engine("PaymentERR");
        assertEquals("Payment canceled", latestToast());
        // The two payment commands together produce one OnSetToken call, with 192 and -2.
        engine("Payment 1|2~3", "Payment 42");
        assertEquals(Arrays.asList("OnSetToken(192, -2, *)"), engineCalls("OnSetToken"));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The "+id|title|text" form posts a notification on the default channel, and the text
        // keeps any further "|" fields; "+8|bad", which has no text field, posts nothing.
        engine("Notification+7|Title|Text|more", "Notification+8|bad");
        Notification posted = notifications.getNotification(7);
        assertEquals(app.getString(com.geophone.ecdis.R.string.default_notification_channel_id), posted.getChannelId());
        assertEquals("Text|more", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notifications.getNotification(8));
        // "-id" cancels the notification with that id.
        engine("Notification-7");
        assertNull(notifications.getNotification(7));

        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        engine("vibrate");
        assertEquals(60, vibrator.getMilliseconds());
        // Waiting 100 ms lets the 60 ms vibration end, so a vibrator running afterwards shows that
        // the .wav command started a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        engine("sounds/tick.wav");
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void waitSpinnerShowsAgainAfterBeingHidden() {
        start();
        // Showing has to work again after a hide, not only the first time.
        engine("ShowWaitSpinner");
        assertTrue(activity.waitDialog.isShowing());
        engine("HideWaitSpinner");
        assertFalse(activity.waitDialog.isShowing());
        engine("ShowWaitSpinner");
        assertTrue(activity.waitDialog.isShowing());
    }

    @Test
    public void orientationLocksToTheCurrentOneAndRestores() {
        start();
        // At display rotation 0 the lock is portrait, and at 180 degrees it is reverse portrait,
        // so the lock follows the current rotation.
        engine("Orientation-Off");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        engine("Orientation-On");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        engine("Orientation-Off");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // After Orientation-User, Orientation-On restores the user mode instead of unspecified.
        engine("Orientation-User", "Orientation-On");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void networkStateFollowsTheActiveTransports() {
        start();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Transport sets and their expected states: none gives 0; cellular or Bluetooth gives 1;
        // Wi-Fi with cellular gives 2; Ethernet with Wi-Fi, or a VPN, gives 3.
        int[][] cases = {{}, {NetworkCapabilities.TRANSPORT_CELLULAR}, {NetworkCapabilities.TRANSPORT_BLUETOOTH},
                {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR},
                {NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_WIFI}, {NetworkCapabilities.TRANSPORT_VPN}};
        int[] states = {0, 1, 1, 2, 3, 3};
        for (int i = 0; i < cases.length; i++) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            for (int transport : cases[i]) {
                shadowOf(capabilities).addTransportType(transport);
            }
            // The capabilities are attached to the active network, which is what SetNetworkState
            // is checked against.
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
            engine("SetNetworkState");
            // One OnSetNetworkState entry already exists before the loop, so case i is entry i +
            // 1.
            assertEquals("OnSetNetworkState(" + states[i] + ")", engineCalls("OnSetNetworkState").get(i + 1));
        }
    }

    @Test
    public void runGcAtMostOnceASecond() {
        start();
        // Clock trace: GC runs at 5000; at 5600 only 600 ms have passed, so it is skipped; at
        // 6200, 1200 ms have passed and it runs again.
        SystemClock.setCurrentTimeMillis(5000);
        engine("RunGC");
        assertEquals(5000, CityGuide.lastGcTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        engine("RunGC");
        assertEquals(5000, CityGuide.lastGcTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        engine("RunGC");
        assertEquals(6200, CityGuide.lastGcTime);
    }

    @Test
    public void openGlReadyRunsTheDeferredCommandPickedMediaAndPhoto() throws Exception {
        // The geo link given at launch is held, not sent, until OpenGLReady.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:59.91,10.75")));
        assertTrue(engineCalls("OnExtCommand").isEmpty());
        Uri picked = Uri.parse("content://pics/5");
        // The cursor gives the picked item's _data path and the registered stream gives its bytes;
        // the resulting command names pic.jpg in the data folder.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_data"));
        cursor.setResults(new Object[][]{{"/sdcard/DCIM/pic.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(picked, cursor);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2}));
        engine("GetMediaFile");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent().setData(picked));
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // A resolvable camera activity and the CAMERA grant let GetCameraFile start the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        engine("GetCameraFile");
        String photo = CityGuide.photoPath;
        // The capture result is delivered only after a file exists at photoPath, as a camera app
        // would leave it.
        new File(photo).getParentFile().mkdirs();
        new File(photo).createNewFile();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, null);
        // OpenGLReady releases the held commands in order: the view from the launch link, the
        // gallery file with a "*" prefix, then the photo path.
        engine("OpenGLReady");
        assertTrue(engineCalls("OnExtCommand").get(0).startsWith("OnExtCommand(cgcmd view 59.91 10.75 "));
        assertEquals("OnExtCommand(cgcmd mediafile *" + CityGuide.externalPath + "/pic.jpg)", engineCalls("OnExtCommand").get(1));
        assertEquals("OnExtCommand(cgcmd mediafile " + photo + ")", engineCalls("OnExtCommand").get(2));
        // A second OpenGLReady sends nothing more, so each held command goes out once.
        engine("OpenGLReady");
        assertEquals(3, engineCalls("OnExtCommand").size());
    }

    @Test
    public void libInitializedAllowsTheLocationSettingsPrompt() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        start();
        SystemClock.setCurrentTimeMillis(400000);
        // GPSOn sent before LIB_INITIALIZED does not open the location settings; the prompt comes
        // once LIB_INITIALIZED arrives.
        engine("GPSOn");
        assertNotEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        engine("LIB_INITIALIZED");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }
}
