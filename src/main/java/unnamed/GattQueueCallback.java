/*
 * Runs one GATT connection: on connect it starts service discovery, records each discovered
 * service and characteristic into the device, then reports the connection to CityGuide. Reads and
 * writes wait in operationQueue as GattOperation entries and processQueue issues them one at a
 * time. Each read or write callback removes the head and calls processQueue again, so the queue
 * advances through callbacks. queueLock guards the queue, and gatt must be set by the connect
 * callback before processQueue issues anything. Successful read values go to CityGuide as
 * uppercase hex strings keyed by characteristic UUID.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import net.galrevik.cityguide.CityGuide;

/**
 * The head of operationQueue is the operation in flight. It is removed by the read or write
 * callback, or at once when the stack refuses it, and the next one is then started, so at most one
 * GATT request is outstanding.
 */
public final class GattQueueCallback extends BluetoothGattCallback {

    public final BtDevice device;
    /**
     * Set when the connection reaches STATE_CONNECTED; processQueue dereferences it, so operations
     * can only be issued after that.
     */
    public BluetoothGatt gatt;

    /**
     * Guards operationQueue; being reentrant lets processQueue call itself while still holding it.
     */
    public final ReentrantLock queueLock = new ReentrantLock();
    public final ArrayList<GattOperation> operationQueue = new ArrayList<>();

    /**
     * The service most recently built during discovery; characteristics found next are added to
     * it.
     */
    public BtService currentService;

    /**
     * Builds a log line "uuid = HEX", with "<null>" standing in for a missing characteristic or
     * value.
     */
    public static String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return "<null>";
        }
        byte[] value = characteristic.getValue();
        String description = characteristic.getUuid().toString() + " = ";
        if (value == null) {
            return description + "<null>";
        } else {
            return description + formatValue(characteristic);
        }
    }

    /**
     * Writes each byte as two uppercase hex digits, e.g. {0x0A, -1} gives "0AFF"; a null
     * characteristic or value gives null.
     */
    public static String formatValue(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                String formattedValue = "";

                for (byte aValue : value) {
                    formattedValue += String.format("%02X", aValue);
                }

                return formattedValue;
            }
        }

        return null;
    }

    public GattQueueCallback(BtDevice btDevice) {
        device = btDevice;
    }

    // Starts the operation at the head of the queue unless it is already running.
    public final void processQueue() {
        ArrayList<GattOperation> operationQueue = this.operationQueue;
        ReentrantLock lock = this.queueLock;
        try {
            lock.lock();
            if (operationQueue.isEmpty()) {
                return;
            }
            GattOperation operation = operationQueue.get(0);
            // The head stays marked busy while in flight, so a second call made before its
            // callback does not issue it twice.
            if (operation.busy) {
                return;
            }
            BtCharacteristic btCharacteristic = operation.characteristic;
            operation.busy = true;

            byte[] value = operation.value;
            boolean started;
            // A null value marks a read; any non-null array, even an empty one, is written.
            if (value == null) { //read
                Log.i("MBT BluetoothReceiver", "IO Read begin " + btCharacteristic.uuid);
                started = this.gatt.readCharacteristic(btCharacteristic.characteristic);
            } else { // write
                BluetoothGattCharacteristic characteristic = btCharacteristic.characteristic;
                characteristic.setValue(value);
                // A write with response, so completion arrives through onCharacteristicWrite.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Log.i("MBT BluetoothReceiver", "IO Write begin " + btCharacteristic.uuid);
                started = this.gatt.writeCharacteristic(characteristic);
            }
            // A request the stack refuses gets no callback: it is dropped like a failed one.
            if (!started) {
                Log.e("MBT BluetoothReceiver", "IO request refused");
                operationQueue.remove(0);
                // Each refused entry is removed before recursing, so the recursion is at most as
                // deep as the queue.
                this.processQueue();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        ReentrantLock queueLock = this.queueLock;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("MBT BluetoothReceiver", "IO Read Value: " + describeCharacteristic(characteristic));
            if (characteristic.getValue() != null) {
                // Only successful reads with a value are forwarded; the hex string is keyed by the
                // characteristic UUID.
                CityGuide.OnBTSetCharacteristicValue(characteristic.getUuid().toString(), formatValue(characteristic));
            }
        } else {
            Log.e("MBT BluetoothReceiver", "IO Read failed");
        }

        try {
            queueLock.lock();
            // The head is taken to be the operation this callback completes, so the queue must not
            // be empty here.
            operationQueue.remove(0);
        } finally {
            queueLock.unlock();
        }

        // Called after unlocking; processQueue takes the lock again itself.
        this.processQueue();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        ReentrantLock queueLock = this.queueLock;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("MBT BluetoothReceiver", "IO Write ok: " + describeCharacteristic(characteristic));
        } else {
            Log.e("MBT BluetoothReceiver", "IO Write failed");
        }

        try {
            queueLock.lock();
            // Failed writes are removed as well, so one error does not stall the operations behind
            // it.
            operationQueue.remove(0);
        } finally {
            queueLock.unlock();
        }

        this.processQueue();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i("MBT BluetoothReceiver", "Connected");
            // Keeps the connected instance for processQueue; discovery results arrive in
            // onServicesDiscovered.
            this.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("MBT BluetoothReceiver", "Disconnected");
            CityGuide.OnBTDisconnected();
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Iterator<BluetoothGattService> serviceIterator = gatt.getServices().iterator();

            while (serviceIterator.hasNext()) {
                BluetoothGattService service = serviceIterator.next();
                BtService btService = new BtService();
                btService.characteristics = new ArrayList<>();
                btService.uuid = service.getUuid().toString();
                // Services are appended to device.services in discovery order.
                this.device.services.add(btService);
                this.currentService = btService;
                Log.i("MBT BluetoothReceiver", "Service: " + service.getUuid().toString());
                Iterator<BluetoothGattCharacteristic> characteristicIterator = service.getCharacteristics().iterator();

                while (characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic characteristic = characteristicIterator.next();
                    BtCharacteristic btCharacteristic = new BtCharacteristic();
                    btCharacteristic.characteristic = characteristic;
                    btCharacteristic.uuid = characteristic.getUuid().toString();
                    this.currentService.characteristics.add(btCharacteristic);
                    // The property bits log as 0 or the bit value (e.g. "Write: 8"), not as true or
                    // false.
                    Log.i("MBT BluetoothReceiver", "  Characteristic: " + characteristic.getUuid().toString() + " (Read: " + (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) + ", Write: " + (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) + ")");
                }
            }

            Log.i("MBT BluetoothReceiver", "Connected to " + this.device.name);
            // The connection is reported only after discovery has filled in the device, not at
            // STATE_CONNECTED.
            CityGuide.OnBTConnected(this.device.name);
        } else {
            // On a failed discovery only a warning is logged; CityGuide is not told of the
            // connection.
            Log.w("MBT BluetoothReceiver", "onServicesDiscovered received: " + status);
        }

    }
}
