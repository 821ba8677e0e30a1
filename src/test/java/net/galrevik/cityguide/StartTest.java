/*
 * Robolectric tests that start the CityGuide activity through the AppRun helpers. They check what
 * the engine was told, which files and notification channel start leaves behind, and how a missing
 * device id, licences, an older data folder, log files and lifecycle events are handled. Each test
 * writes its files or settings first and only then calls start(), because start reads them.
 * Results are read back from the recorded engine calls, the external files folder and the latest
 * alert dialog.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.LocaleCheck;
import unnamed.MapSurfaceView;

/** Start, fatal errors, licence check, migration, logs, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {
    /**
     * Returns the app's external files folder, creating it first, so a test can write into it
     * before start and look into it afterwards.
     */
    private File data() {
        File dir = app.getExternalFilesDir(null);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void startTellsTheEngineAndRunsTheDrawLoop() {
        start();
        assertEquals(1, engineCalls("SetAPIVesrion").size());
        assertEquals(1, engineCalls("OnSetMapPathes").size());
        // The language sent is the default locale's language code; for example, a default of "en"
        // must give OnSetSystemLanguage(en).
        assertEquals("OnSetSystemLanguage(" + Locale.getDefault().getLanguage() + ")", engineCalls("OnSetSystemLanguage").get(0));
        // Only the presence of these three files in the data folder is checked, not their content.
        assertTrue(new File(data(), "filepack.ver").exists());
        assertTrue(new File(data(), "Resources.rsr").exists());
        assertTrue(new File(data(), "IHO.CRT").exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is the package name followed by ".channel_id".
        assertTrue(manager.getNotificationChannel(app.getPackageName() + ".channel_id") != null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The map surface must be the first child of the activity's content frame.
        assertTrue(content.getChildAt(0) instanceof MapSurfaceView);
        assertEquals(1, engineCalls("OnSetDeviceData").size());
        assertEquals(1, engineCalls("OnNativeInitialize").size());
        // The draw loop runs on CityGuide.backgroundThread, which must still be alive once start
        // returns.
        assertTrue(CityGuide.backgroundThread.isAlive());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noDeviceIdShowsTheFatalDialogWhoseExitEndsTheApp() {
        // Clearing ANDROID_ID before start leaves no device id, which start turns into the fatal
        // dialog.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.geophone.ecdis.R.string.deviceid_error), shadowOf(dialog).getMessage());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Pressing the neutral Exit button must finish the activity; the check comes after pump().
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pump();
        assertTrue(activity.isFinishing());
    }

    /**
     * Writes a licence file and settings.ini into the data folder, then starts. The licence name
     * is "license." plus eight upper-case hex digits of GetLicFileExt applied to a fixed string,
     * with Locale.US keeping the digits ASCII. The licence is UTF-8 with LF line ends, while
     * settings.ini is UTF-16LE with CRLF line ends.
     */
    private void licence(String registered, String key) throws Exception {
        File data = data();
        String name = String.format(Locale.US, "license.%08X", CityGuide.GetLicFileExt("5b1d3c9e7f20a4d8"));
        write(new File(data, name), "MIT City Guide\n" + registered + "\nend\n", StandardCharsets.UTF_8);
        write(new File(data, "settings.ini"), "Units=1\r\nLicenceKey=" + key + "\r\n", StandardCharsets.UTF_16LE);
        start();
    }

    @Test
    public void mismatchingPermanentKeyIsReactivated() throws Exception {
        // The registered number and the settings key share their first part but differ after it,
        // so start asks the engine to reapplicate with an upddeviceid argument and shows the
        // reactivation message.
        licence("ABCD-1234", "ABCD-9999");
        assertTrue(engineCalls("OnReapplicate").get(0).startsWith("OnReapplicate(~upddeviceid"));
        assertEquals("Program license will be reactivated!\r\n\r\nLicense Number confirmation required",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void olderInstallationIsMovedOnFirstStart() throws Exception {
        // The older installation is a CityGuide folder under the first root from
        // LocaleCheck.getStorageRoots, with a leading slash added.
        File old = new File("/" + LocaleCheck.getStorageRoots(app)[0] + "/CityGuide");
        write(new File(old, "settings.ini"), "CRC32=77\r\nLicenceKey=tmp1\r\n", StandardCharsets.UTF_16LE);
        write(new File(old, "license.0000ABCD"), "MIT City Guide\n", StandardCharsets.UTF_8);
        write(new File(old, "Routes/home.rte"), "route", StandardCharsets.UTF_8);
        start();
        List<String> settings = Files.readAllLines(new File(data(), "settings.ini").toPath(), StandardCharsets.UTF_16LE);
        // After the move, the first line of settings.ini must read CRC32=1 instead of the old
        // CRC32=77.
        assertEquals("CRC32=1", settings.get(0));
        assertTrue(new File(data(), "license.0000ABCD").exists());
        assertTrue(new File(data(), "Routes/home.rte").exists());
        // Files are moved rather than copied: the route is gone from the old folder, and that
        // folder gets a __notinuse__ marker file.
        assertFalse(new File(old, "Routes/home.rte").exists());
        assertTrue(new File(old, "__notinuse__").exists());
    }

    @Test
    public void logFilesAreWrittenWhenTheyExist() throws Exception {
        // Both log files are created empty before start. Start then writes CG started into each,
        // while the text given to writeLog lands in log.txt.
        File log = new File(data(), "log");
        write(new File(log, "sound.txt"), "", StandardCharsets.UTF_8);
        write(new File(log, "extcmd.txt"), "", StandardCharsets.UTF_8);
        start();
        CityGuide.writeLog("hello log");
        assertTrue(new String(Files.readAllBytes(new File(log, "sound.txt").toPath())).contains("CG started"));
        assertTrue(new String(Files.readAllBytes(new File(log, "extcmd.txt").toPath())).contains("CG started"));
        assertTrue(new String(Files.readAllBytes(new File(log, "log.txt").toPath())).contains("hello log"));
    }

    @Test
    public void lifecycleReachesTheEngineAndItsQuitEndsTheApp() {
        start();
        controller.pause();
        // Pause, resume and low memory each reach the engine as an OnNativeSystemMessage with its
        // own code; the remaining arguments are zero, except the 1000 sent on pause.
        assertTrue(engineCalls("OnNativeSystemMessage").contains("OnNativeSystemMessage(1427, 1000, 0, 0, 0, 0.0, 0.0, 0.0, 0.0)"));
        controller.resume();
        assertTrue(engineCalls("OnNativeSystemMessage").contains("OnNativeSystemMessage(832, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0)"));
        // After start, pause and resume, exactly two network state calls are expected.
        assertEquals(2, engineCalls("OnSetNetworkState").size());
        activity.onLowMemory();
        assertTrue(engineCalls("OnNativeSystemMessage").contains("OnNativeSystemMessage(1425, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0)"));
        // A quit coming from the engine shadow must finish the activity and leave drawStatus at 0.
        ShadowCityGuide.quit();
        pump();
        assertTrue(activity.isFinishing());
        assertEquals(0, CityGuide.drawStatus);
    }
}
