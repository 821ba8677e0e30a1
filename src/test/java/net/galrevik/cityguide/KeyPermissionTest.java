/*
 * Sends key events and permission-request results into the started activity and checks what
 * follows: engine messages, stream volume, toasts, dialogs and system-service state. Key tests
 * dispatch KeyEvent objects straight to the activity, so its own key handling runs as it would for
 * a hardware key. Permission tests read the latest request code from the activity's shadow and
 * reply with `answer`, which delivers the reply the way the platform returns permission results.
 * Order matters here: each reply makes the app ask for the next queued permission, so the codes
 * are checked in the sequence 128, 130, 1.
 */
package net.galrevik.cityguide;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;

/** Keys and permission results. */
@RunWith(RobolectricTestRunner.class)
public class KeyPermissionTest extends AppRun {
    /**
     * The fine-location permission; in these tests it is asked and answered under request code 1.
     */
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    private void key(int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /**
     * Matches the exact logged text of an OnNativeSystemMessage call with this message and first
     * parameter and every other argument zero, so a call that differs in any trailing value does
     * not count.
     */
    private static boolean sent(int message, int param) {
        return engineCalls("OnNativeSystemMessage").contains("OnNativeSystemMessage(" + message + ", " + param + ", 0, 0, 0, 0.0, 0.0, 0.0, 0.0)");
    }

    /**
     * Reports the code of the most recent request. It keeps its value until something asks again,
     * which is how a test sees that no new request went out.
     */
    private int asked() {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    /**
     * A grant is also recorded in the app shadow first, so later permission checks agree with the
     * reply. The result array uses 0 for granted and -1 for denied, as PackageManager does.
     */
    private void answer(int code, String permission, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        }
        // as the system hands it back: an activity result of the request
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1}));
        pump();
    }

    @Test
    public void volumeKeysChangeMusicVolumeWithSoundToastAtZero() {
        start();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume 1 is set so that a single volume-down step reaches 0, which is what raises "Sound
        // Off"; volume-up then returns the volume to 1 and raises "Sound On".
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Sound Off", latestToast());
        key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        key(ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Sound On", latestToast());
        // The volume-up release is not passed on to the engine as message 273.
        assertFalse(sent(273, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void navigationKeysReachTheEngineWithAVibrationAndPrintableKeysAsCharacters() {
        start();
        // Back goes down as message 272 with 27 and up as 273 with its key code. The activity does
        // not finish, so back does not take the default finishing path.
        key(ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(sent(272, 27) && sent(273, KeyEvent.KEYCODE_BACK));
        assertEquals(60, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertFalse(activity.isFinishing());
        key(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // A letter key is sent as its character, lower-case 'a' with no meta state, while a D-pad
        // key is sent as its key code.
        key(ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertTrue(sent(272, KeyEvent.KEYCODE_DPAD_LEFT) && sent(272, 'a'));
    }

    @Test
    public void inTextModeKeysGoAsCharactersAndEnterAs13() {
        start();
        // In input mode 1, Enter still goes as message 272 with 13, and other keys go as message
        // 274 with a character code: 'a' for A and 8 for delete.
        activity.inputMode = 1;
        key(ACTION_UP, KeyEvent.KEYCODE_ENTER);
        key(ACTION_UP, KeyEvent.KEYCODE_A);
        key(ACTION_UP, KeyEvent.KEYCODE_DEL);
        // This constructor makes a multiple-character event carrying a string; each character, é
        // and !, reaches the engine on its own.
        activity.dispatchKeyEvent(new KeyEvent(0L, "\u00e9!", -1, 0));
        assertTrue(sent(272, 13) && sent(274, 'a') && sent(274, 8) && sent(274, '\u00e9') && sent(274, '!'));
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndTheLocationResultTurnsGpsOnOrOff() {
        start();
        // The first request at start has code 128, the notification permission answered on the
        // following lines.
        assertEquals(128, asked());
        engine("GPSOn");
        // GPSOn while 128 is still unanswered issues no request of its own; the location request
        // is queued until notifications (128) and Bluetooth connect (130) are answered.
        assertEquals(128, asked());
        answer(128, "android.permission.POST_NOTIFICATIONS", false);
        assertEquals(130, asked());
        answer(130, "android.permission.BLUETOOTH_CONNECT", false);
        assertEquals(1, asked());
        answer(1, FINE, false);
        // A denied location request shows a toast and leaves gpsOnTime at 0; after a second GPSOn,
        // a grant registers a location listener.
        assertEquals("GPS is not permitted", latestToast());
        assertEquals(0, CityGuide.gpsOnTime);
        engine("GPSOn");
        answer(1, FINE, true);
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void recreatingWhilePermissionIsInFlightWaitsForItsAnswer() {
        start();
        // The activity is recreated while request 128 is pending; the new instance keeps the same
        // queue, so answering 128 still moves on to 130.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(128, asked());
        answer(128, "android.permission.POST_NOTIFICATIONS", false);
        assertEquals(130, asked());
    }

    @Test
    public void rationaleOkAsksForLocation() {
        start();
        // When the platform says to show a rationale, GPSOn opens the dialog first and does not
        // request; the request is made only after the neutral button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        engine("GPSOn");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This application will use location in the background for navigation and routing.", shadowOf(dialog).getMessage());
        assertFalse(activity.permissionHelper.isRequested(FINE));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pump();
        assertTrue(activity.permissionHelper.isRequested(FINE));
    }

    @Test
    public void eachOtherPermissionResultActs() {
        start();
        // Each request code has its own handling: 4 is the microphone, 8 the camera, and a denied
        // 16 tells the engine the network state is 0.
        answer(4, "android.permission.RECORD_AUDIO", false);
        assertEquals("Microphone is not permitted", latestToast());
        answer(8, "android.permission.CAMERA", false);
        assertEquals("Camera is not permitted", latestToast());
        answer(16, "android.permission.ACCESS_NETWORK_STATE", false);
        assertTrue(engineCalls("OnSetNetworkState").contains("OnSetNetworkState(0)"));
        // Between them, the two replies for code 65 produce both an OK and an ERROR_NOT_SUPPORTED
        // speech-recognize command.
        answer(65, "android.permission.RECORD_AUDIO", false);
        answer(65, "android.permission.RECORD_AUDIO", true);
        assertTrue(engineCalls("OnExtCommand").containsAll(java.util.Arrays.asList(
                "OnExtCommand(cgcmd speechrecognize OK)", "OnExtCommand(cgcmd speechrecognize ERROR_NOT_SUPPORTED)")));
        // With an image-capture handler registered, a camera grant starts the capture intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), ShadowResolveInfo.newResolveInfo("Camera", "cam", "Cam"));
        answer(8, "android.permission.CAMERA", true);
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(app).getNextStartedActivity().getAction());
        answer(4, "android.permission.RECORD_AUDIO", true);
        assertTrue(CityGuide.audioRunnable != null);
        // Bluetooth connect is granted beforehand; a grant under code 131 then starts adapter
        // discovery.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        answer(131, "android.permission.BLUETOOTH_SCAN", true);
        assertTrue(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter().isDiscovering());
        // Codes 64 and 132 show the same toast, and after the default locale is switched to
        // Russian it begins with a fixed Cyrillic prefix.
        Locale.setDefault(new Locale("ru"));
        answer(64, "android.permission.FOREGROUND_SERVICE", true);
        String restart = latestToast();
        answer(132, "android.permission.FOREGROUND_SERVICE_LOCATION", true);
        assertEquals(restart, latestToast());
        assertTrue(restart.startsWith("\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435"));
        // A phone-state grant starts the activity's own intent again; a denial opens a dialog
        // whose message ends with the requirement text.
        answer(2, "android.permission.READ_PHONE_STATE", true);
        assertEquals(activity.getIntent(), shadowOf(app).getNextStartedActivity());
        answer(2, "android.permission.READ_PHONE_STATE", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Phone state permission required!"));
    }
}
