/*
 * Each shadowed native call adds one formatted entry to the shared log under the class lock. The
 * static queues, semaphore and latch carry state between test code and app threads: command()
 * queues text and releases one permit, so a WaitCommand blocked on the semaphore returns and
 * OnGetCommand can then poll the text, and quit() opens the latch that OnNativeInitialize waits
 * on. reset() swaps in fresh objects and clears the log, so it belongs between runs.
 */
package net.galrevik.cityguide;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native map engine libcityguide (an engine and renderer that is not rebuilt
 * here): a Robolectric shadow that takes every native call of CityGuide, records it with its
 * arguments in {@link #log}, and plays the engine's part: its outgoing command queue
 * (OnGetCommand, WaitCommand), its main loop (OnNativeInitialize, which returns when the engine
 * is told to quit), the licence file checksum (GetLicFileExt), a frame of one plain colour
 * (OnNativePaint), the sound buffers and edit text the host side queued or the app set.
 * StorageHelper's natives are taken by {@link ShadowStorageHelper} into the same log.
 */
@Implements(CityGuide.class)
public class ShadowCityGuide extends ShadowActivity {
    public static final int FRAME_COLOUR = 0xFF2E7D32;

    public static final List<String> log = new ArrayList<>();
    static ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    static Semaphore wakes = new Semaphore(0);
    static CountDownLatch quit = new CountDownLatch(1);
    static ConcurrentLinkedQueue<byte[]> sounds = new ConcurrentLinkedQueue<>();
    static String editText = "";
    static Object nativeWindow;

    /** Queues a command for the app, as the engine does, and wakes one WaitCommand. */
    public static void command(String command) {
        commands.add(command);
        wakes.release();
    }

    /** Queues a sound buffer for GetSound. */
    public static void sound(byte[] buffer) {
        sounds.add(buffer);
    }

    /** Tells the engine to quit: OnNativeInitialize returns. */
    public static void quit() {
        quit.countDown();
    }

    public static synchronized List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (String call : log) {
            if (call.startsWith(name + "(")) {
                found.add(call);
            }
        }
        return found;
    }

    static synchronized void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Byte arrays are logged by length only, so a 4-byte buffer shows as "4 bytes".
            call.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? ((byte[]) arg).length + " bytes" : arg);
        }
        log.add(call.append(')').toString());
    }

    public static synchronized void reset() {
        log.clear();
        // Threads of an earlier run stay parked on the old objects and never wake.
        commands = new ConcurrentLinkedQueue<>();
        wakes = new Semaphore(0);
        quit = new CountDownLatch(1);
        sounds = new ConcurrentLinkedQueue<>();
        editText = "";
        nativeWindow = null;
        ShadowStorageHelper.browsers = 0;
    }

    @Implementation
    protected static byte[] GetBLOB(long nValue, int type, int version) {
        record("GetBLOB", nValue, type, version);
        return null;
    }

    @Implementation
    protected static int GetLicFileExt(String licKey) {
        record("GetLicFileExt", licKey);
        CRC32 crc = new CRC32();
        crc.update(licKey.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    @Implementation
    protected static byte[] GetSound() {
        byte[] buffer = sounds.poll();
        record("GetSound", buffer == null ? "null" : buffer);
        return buffer;
    }

    @Implementation
    protected static boolean IsNativeWindowAlive() {
        record("IsNativeWindowAlive");
        return nativeWindow != null;
    }

    @Implementation
    protected static void OnBTAddDevice(String szinfo, String szaddinfo) {
        record("OnBTAddDevice", szinfo, szaddinfo);
    }

    @Implementation
    protected static void OnBTConnected(String szdevid) {
        record("OnBTConnected", szdevid);
    }

    @Implementation
    protected static void OnBTDisconnected() {
        record("OnBTDisconnected");
    }

    @Implementation
    protected static void OnBTSetCharacteristicValue(String szclass, String szvalue) {
        record("OnBTSetCharacteristicValue", szclass, szvalue);
    }

    @Implementation
    protected static void OnCloseWebView() {
        record("OnCloseWebView");
    }

    @Implementation
    protected static void OnExtCommand(String szcommand) {
        record("OnExtCommand", szcommand);
    }

    @Implementation
    protected static String OnGetCommand() {
        String command = commands.poll();
        if (command != null) {
            record("OnGetCommand", command);
        }
        return command;
    }

    @Implementation
    protected static String OnGetEditText() {
        record("OnGetEditText");
        return editText;
    }

    @Implementation
    protected static void OnHttpRequestData(int requestId, byte[] content, int statusCode, int contentLength) {
        record("OnHttpRequestData", requestId, content == null ? null : new String(content, StandardCharsets.UTF_8), statusCode, contentLength);
    }

    @Implementation
    protected static void OnNativeDevCompasLean(double azimuth, double pitch) {
        record("OnNativeDevCompasLean", azimuth, pitch);
    }

    @Implementation
    protected static void OnNativeGPS(double lat, double lon, double dir, double speed, int time, int numSats, int updateFlags, int updateHDOP, int altitude, int geoFlags) {
        record("OnNativeGPS", lat, lon, dir, speed, time, numSats, updateFlags, updateHDOP, altitude, geoFlags);
    }

    @Implementation
    protected static void OnNativeInitialize() {
        record("OnNativeInitialize");
        // The latch is read once into a local, so this wait keeps the latch it started on even if
        // reset() replaces the field.
        CountDownLatch engineQuit = quit;
        try {
            engineQuit.await();
        } catch (InterruptedException e) {
            return;
        }
        record("OnNativeInitialize returned");
    }

    @Implementation
    protected static int OnNativePaint(int[] pixels, int nHeight, int nWidth) {
        record("OnNativePaint", pixels == null ? null : pixels.length + " pixels", nHeight, nWidth);
        if (pixels != null) {
            Arrays.fill(pixels, FRAME_COLOUR);
        }
        // Height and width are packed into one int, so height 480 and width 320 give 480 << 16 |
        // 320 = 31457600.
        return (nHeight << 16) | nWidth;
    }

    @Implementation
    protected static void OnNativeSystemMessage(int messageId, int param1, int param2, int param3, int param4, double lat, double lon, double bearing, double alt) {
        record("OnNativeSystemMessage", messageId, param1, param2, param3, param4, lat, lon, bearing, alt);
    }

    @Implementation
    protected static void OnReapplicate(String text, int timestamp, int flags) {
        record("OnReapplicate", text, timestamp, flags);
    }

    @Implementation
    protected static void OnRoutesData(byte[] bRoutesData, int nLen, String szFileNm) {
        record("OnRoutesData", bRoutesData == null ? "null" : new String(bRoutesData, 0, nLen, StandardCharsets.UTF_8), nLen, szFileNm);
    }

    @Implementation
    protected static void OnSetDeviceData(int dataid, int dataflag, double a, String szdevid, String szmfgid, String szdesc, int rssi, int conn_status) {
        record("OnSetDeviceData", dataid, dataflag, a, szdevid, szmfgid, szdesc, rssi, conn_status);
    }

    @Implementation
    protected static void OnSetEditText(String edit) {
        record("OnSetEditText", edit);
        editText = edit;
    }

    @Implementation
    protected static void OnSetMapPathes(String pathes) {
        record("OnSetMapPathes", pathes);
    }

    @Implementation
    protected static void OnSetNativeWindow(Object object) {
        record("OnSetNativeWindow", object == null ? null : object.getClass().getSimpleName());
        nativeWindow = object;
    }

    @Implementation
    protected static void OnSetNetworkState(int nNetState) {
        record("OnSetNetworkState", nNetState);
    }

    @Implementation
    protected static void OnSetSystemLanguage(String tag) {
        record("OnSetSystemLanguage", tag);
    }

    @Implementation
    protected static void OnSetToken(int tokenType, int p1, String value) {
        record("OnSetToken", tokenType, p1, value);
    }

    @Implementation
    protected static void OnSoundData(byte[] bytes, int delay, int length, int channels) {
        record("OnSoundData", bytes, delay, length, channels);
    }

    @Implementation
    protected static void ReleaseCommand() {
        record("ReleaseCommand");
    }

    @Implementation
    protected static void ReleaseNativePaint() {
        record("ReleaseNativePaint");
    }

    @Implementation
    protected static void SetAPIVesrion(int apiVersion) {
        record("SetAPIVesrion", apiVersion);
    }

    @Implementation
    protected static void WaitCommand() {
        record("WaitCommand");
        Semaphore engineWakes = wakes;
        try {
            engineWakes.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
