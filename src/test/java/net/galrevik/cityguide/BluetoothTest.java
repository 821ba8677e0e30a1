/*
 * Drives the app's Bluetooth handling under Robolectric, with shadow adapter and device objects in
 * place of the radio. Found devices are announced by broadcast, and text commands such as "BT
 * CONNECT", "BT READ" and "BT WRITE" go in through engine(), while engineCalls() returns the app's
 * callbacks as formatted strings. The discovery tests grant permissions through the activity's
 * request flow and check that only the kart is reported, and only from the scan in progress. The
 * connection tests share the rd and wr characteristics and the gatt field, which connect() fills.
 * They hold writes unacknowledged to show that the app sends one GATT request at a time.
 */
package net.galrevik.cityguide;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import java.util.Arrays;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Discovery of "mKart" devices, connect, and the GATT queue. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppRun {
    /**
     * The service and its two characteristics are built on the Bluetooth base UUID, and the
     * commands below name them by these exact strings.
     */
    static final String ADDR = "AA:BB:CC:DD:EE:01", SVC = "0000ffe0-0000-1000-8000-00805f9b34fb",
            RD = "0000ffe1-0000-1000-8000-00805f9b34fb", WR = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * rd is readable only and wr writable only; connect() puts both into one primary service, and
     * the tests set or inspect their values directly.
     */
    BluetoothGattCharacteristic rd = new BluetoothGattCharacteristic(UUID.fromString(RD), PROPERTY_READ, PERMISSION_READ);
    BluetoothGattCharacteristic wr = new BluetoothGattCharacteristic(UUID.fromString(WR), PROPERTY_WRITE, PERMISSION_WRITE);
    /**
     * The GATT client the app opened for the kart, set by connect(); tests use its shadow to fire
     * callbacks and read the bytes written.
     */
    BluetoothGatt gatt;

    /**
     * Reaches the adapter through the system service, as the app does, so isDiscovering() shows
     * the scan state the app set.
     */
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService("bluetooth")).getAdapter();
    }

    /**
     * pump() follows each broadcast so the receivers' effects can be checked right afterwards.
     */
    private void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        pump();
    }

    /**
     * Builds a device with the given name and address and announces it as found; a null name gives
     * a device that reports no name.
     */
    private BluetoothDevice found(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        return device;
    }

    /** The user grants each permission the app asks for, until it asks for none. */
    private void grantAsked() {
        ShadowActivity.PermissionsRequest asked;
        // Stops once no request is pending or the first permission of the last request is already
        // granted, so a request that was already answered is not answered again.
        while ((asked = shadowOf(activity).getLastRequestedPermission()) != null
                && app.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
            // The "@android:requestPermissions:" key routes the result to the activity's
            // permission-result handling, as the framework does for requestPermissions.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
            // Lets the app act on the grant, which may mean asking for the next group, so the loop
            // can answer that too.
            pump();
        }
    }

    @Test
    public void discoveryKeepsMKartDevicesOfTheCurrentScan() {
        start();
        // No scan starts before the permissions are granted.
        assertFalse(adapter().isDiscovering());
        grantAsked(); // notifications, then nearby devices: connect and scan
        assertTrue(adapter().isDiscovering());
        // Pausing the activity stops the scan, and the "BT DISCOVER" command starts it again.
        controller.pause();
        assertFalse(adapter().isDiscovering());
        engine("BT DISCOVER");
        assertTrue(adapter().isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        BluetoothDevice kart = found("mKart 7", ADDR);
        // Of the three devices found, only the kart is passed on with its name and address; the
        // headset and the unnamed device are dropped.
        found("Headset", "AA:BB:CC:DD:EE:02");
        found(null, "AA:BB:CC:DD:EE:03");
        assertEquals(Arrays.asList("OnBTAddDevice(mKart 7, " + ADDR + ")"), engineCalls("OnBTAddDevice"));
        // A second DISCOVERY_STARTED begins a new scan and the kart from the previous one is
        // forgotten, so connecting to its address opens no GATT client.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        engine("BT CONNECT " + ADDR);
        assertTrue(shadowOf(kart).getBluetoothGatts().isEmpty());
    }

    @Test
    public void android11DiscoversWithTheLegacyPermission() {
        // SDK_INT is a static field, so it is set by reflection to Android 11 (R); there the
        // legacy BLUETOOTH grant is enough for start() to begin scanning.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(app).grantPermissions("android.permission.BLUETOOTH");
            start();
            assertTrue(adapter().isDiscovering());
        } finally {
            // Runs even when an assertion fails, so the changed static value does not carry into
            // later tests in the same runtime.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /** Connects to a device whose services are found at once (early) or once the link is up. */
    private void connect(boolean early) {
        // Both nearby-device permissions are granted before start(), so the test needs no request
        // flow.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        start();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rd);
        service.addCharacteristic(wr);
        BluetoothDevice kart = found("mKart 7", ADDR);
        // With early set, the service is added as soon as the app creates its GATT client, so
        // discovery can find it before the link is up; otherwise it is added only after the
        // connect command.
        shadowOf(kart).setGattConnectionInterceptor(g -> { if (early) shadowOf(g).addDiscoverableService(service); });
        // The address is sent in lower case, so the app has to match it to the found device
        // without regard to case.
        engine("BT CONNECT " + ADDR.toLowerCase());
        // The single GATT client opened for the kart; the tests drive its callbacks.
        gatt = shadowOf(kart).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
    }

    @Test
    public void connectReadWriteDisconnect() {
        connect(false);
        // Opening the client alone reports nothing; OnBTConnected comes only with the connection
        // callback, carrying the device name.
        assertTrue(engineCalls("OnBTConnected").isEmpty());
        shadowOf(gatt).notifyConnection(ADDR);
        assertEquals(Arrays.asList("OnBTConnected(mKart 7)"), engineCalls("OnBTConnected"));
        // The read value 0x0A 0xFF comes back as the upper-case hex string "0AFF".
        rd.setValue(new byte[] {0x0a, (byte) 0xff});
        engine("BT READ x " + SVC + " " + RD);
        assertEquals(Arrays.asList("OnBTSetCharacteristicValue(" + RD + ", 0AFF)"), engineCalls("OnBTSetCharacteristicValue"));
        // Hex is parsed without regard to case: "01fE" becomes the bytes 1 and 0xFE.
        engine("BT WRITE x " + SVC + " " + WR + " 01fE");
        assertArrayEquals(new byte[] {1, (byte) 0xfe}, shadowOf(gatt).getLatestWrittenBytes());
        engine("BT DISCONNECT");
        assertEquals(1, engineCalls("OnBTDisconnected").size());
    }

    @Test
    public void oneRequestAtATimeAndMalformedCommandsDropped() {
        connect(true); // requests queued before the link-up callback
        // The app's own callback is kept so the test can deliver each write acknowledgement by
        // hand.
        BluetoothGattCallback queue = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {}); // the device holds each write
        String w = "BT WRITE x " + SVC + " " + WR + " ";
        // The writes that reach the device are 01, 03, 04 and 05, in that order; 02, sent while 01
        // was still pending, is never written, and wr ends holding 05.
        engine(w + "01", w + "02", w + "03", w + "04 c", w + "05 c",
                w + "0", "BT WRITE x " + SVC + " " + WR, "BT WRITE x " + SVC.toUpperCase() + " " + WR + " 06",
                "BT READ x " + SVC, "BT READ x " + SVC + " " + RD.toUpperCase(), "BT CONNECT");
        byte[][] sent = {{1}, {3}, {4}, {5}};
        // Each pass checks the write in flight, then acknowledges it through the app's callback;
        // only that acknowledgement lets the next queued write go out.
        for (byte[] value : sent) {
            assertArrayEquals(value, shadowOf(gatt).getLatestWrittenBytes());
            queue.onCharacteristicWrite(gatt, wr, BluetoothGatt.GATT_SUCCESS); // the device acknowledges
        }
        assertArrayEquals(new byte[] {5}, wr.getValue());
        // The link is reported exactly once, despite the queued requests and the bare "BT
        // CONNECT".
        assertEquals(1, engineCalls("OnBTConnected").size());
    }

    @Test
    public void aRefusedRequestDoesNotStallTheQueue() {
        connect(true);
        // The stack refuses the first write at once; if the app kept waiting for its
        // acknowledgement, the second write would never be sent.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN); // the stack is busy
        engine("BT WRITE x " + SVC + " " + WR + " 01");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        engine("BT WRITE x " + SVC + " " + WR + " 02");
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
