/*
 * Collects nearby Bluetooth devices from discovery broadcasts and drives a GATT connection to one
 * of them through a shared operation queue. The start of each discovery clears the device list,
 * and each found device whose name contains "mKart" is added to it and reported to CityGuide.
 * connectToDevice picks an entry from that list by MAC address, opens the connection and keeps a
 * GattQueueCallback in connection. enableNotifications and writeCharacteristic then add
 * GattOperation entries to that callback's queue under its lock, so they have to follow a
 * successful connectToDevice; before that they only log and return.
 */
package net.galrevik.cityguide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.BtCharacteristic;
import unnamed.BtDevice;
import unnamed.BtService;
import unnamed.GattOperation;
import unnamed.GattQueueCallback;

public class BluetoothReceiver extends BroadcastReceiver {
    /**
     * Used as the Context for connectGatt, so it has to be set before connectToDevice is called.
     */
    public CityGuide cityGuide;
    /**
     * Handle of the current connection; null when none has been opened or after a new
     * connectToDevice call has cleared it.
     */
    public BluetoothGatt gatt;
    /**
     * Owns the operation queue, its lock and the device whose services are searched; while it is
     * null the queue methods log and return.
     */
    public GattQueueCallback connection;

    /**
     * Holds BtDevice entries for the current discovery run; the raw type means every read casts
     * the element.
     */
    public ArrayList devices;
    public BluetoothReceiver() {
        devices = new ArrayList();
        Log.i("MBT BluetoothReceiver", "MBT Service Ctor");
    }

    public final void connectToDevice(String mac) {
        // Any earlier connection is dropped first, so at most one GATT handle is kept; if the
        // lookup below then fails, the receiver is left with no connection.
        if (gatt != null) {
            gatt.disconnect();
            gatt = null;
            connection = null;
        }
        try {
            BtDevice device = null;
            if (mac != null) {
                // Both sides are upper-cased, so a lower-case MAC still matches a device reported
                // in upper case; the first match in list order wins.
                mac = mac.toUpperCase();
                for (int i=0;i<devices.size();i++) {
                    BtDevice d = (BtDevice)devices.get(i);
                    if (d.address.toUpperCase().equals(mac)) {
                        device = d;
                        break;
                    }
                }
            }
            // An unknown or null MAC returns here without connecting, after the old connection has
            // already been torn down.
            if (device == null) return;
            connection = new GattQueueCallback(device);
            gatt = device.device.connectGatt(cityGuide, false, connection);
            connection.gatt = gatt; // the queue uses this handle also before the connected callback
            gatt.discoverServices();
        }
        catch (Exception e) {
            // Failures are only logged and are not reported to the caller.
            Log.e("MBT BluetoothReceiver", "MBT Exception", e);
        }
    }

    // queue an operation without a value unless an idle one for this characteristic is already queued
    public final void enableNotifications(String service_uuid, String char_uuid) {
        if (connection == null) {
            Log.e("MBT BluetoothReceiver", "BT is not connected");
            return;
        }
        ArrayList<GattOperation> queue = connection.operationQueue;
        ReentrantLock lock = connection.queueLock;
        try {
            lock.lock();
            // The lookups run while the lock is held; returning early for a missing service or
            // characteristic still releases it in the finally block.
            BtService service = connection.device.findService(service_uuid);
            if (service == null) {
                Log.e("MBT BluetoothReceiver", "Service not found: " + service_uuid);
                return;
            }
            BtCharacteristic characteristic = service.findCharacteristic(char_uuid);
            if (characteristic == null) {
                Log.e("MBT BluetoothReceiver", "Characteristic not found: " + char_uuid);
                return;
            }
            // check for enable notifications operation in queue
            GattOperation existsOperation = null;
            // A null value marks a notification request; an idle entry with the same service and
            // characteristic UUIDs (exact string match) makes a new one unnecessary, and busy
            // entries are never reused.
            for (int i=0; i < queue.size(); i++ ) {
                GattOperation item = queue.get(i);
                if (item.busy) continue;
                if (!item.service.uuid.equals(service_uuid)) continue;
                if (!item.characteristic.uuid.equals(char_uuid)) continue;
                if (item.value != null) continue;
                existsOperation = item;
                break;
            }

            // if there is no enable notifications operation - add new
            if (existsOperation == null) {
                GattOperation operation = new GattOperation();
                operation.value = null;
                operation.busy = false;
                operation.service = service;
                operation.characteristic = characteristic;
                queue.add(operation);
                // start processing queue
                if (queue.size() == 1) {
                    connection.processQueue();
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    // queue a write of the byte array to the characteristic
    public final void writeCharacteristic(String service_uuid, String char_uuid, byte[] bytes, boolean singleValue) {
        if (connection == null) {
            Log.e("MBT BluetoothReceiver", "BT is not connected");
            return;
        }
        ArrayList<GattOperation> queue = connection.operationQueue;
        ReentrantLock lock = connection.queueLock;
        try {
            lock.lock();
            BtService service = connection.device.findService(service_uuid);
            if (service == null) {
                Log.e("MBT BluetoothReceiver", "Service not found: " + service_uuid);
                return;
            }
            BtCharacteristic characteristic = service.findCharacteristic(char_uuid);
            if (characteristic == null) {
                Log.e("MBT BluetoothReceiver", "Characteristic not found: " + char_uuid);
                return;
            }
            // check for write operation in queue
            GattOperation existsOperation = null;
            // Without singleValue an idle write (non-null value) to the same characteristic is
            // reused, so rapid writes collapse: queuing bytes A and then B while the first entry
            // is still idle leaves one entry holding B. With singleValue each call adds its own
            // entry.
            if (!singleValue) {
                for (int i = 0; i < queue.size(); i++) {
                    GattOperation item = queue.get(i);
                    if (item.busy) continue;
                    if (!item.service.uuid.equals(service_uuid)) continue;
                    if (!item.characteristic.uuid.equals(char_uuid)) continue;
                    if (item.value == null) continue;
                    existsOperation = item;
                    break;
                }
            }

            // change write value if operation exists
            if (existsOperation != null) {
                existsOperation.value = bytes;
            }
            // if there is no write operation - add new
            else {
                GattOperation operation = new GattOperation();
                operation.busy = false;
                operation.service = service;
                operation.characteristic = characteristic;
                operation.value = bytes;
                queue.add(operation);
                // start processing queue
                if (queue.size() == 1) {
                    connection.processQueue();
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ArrayList devices = this.devices;
        String action = intent.getAction();
        // device found
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String newName = device.getName();
                // A device without a name gets an empty string, which then fails the filter below
                // instead of throwing.
                if (newName == null) newName = "";
                String newAddress = device.getAddress();
                // Only names containing "mKart" are kept; the check is case-sensitive and other
                // devices are dropped before logging.
                if (!newName.contains("mKart")) return;
                Log.i("MBT BluetoothReceiver", "MBT Found device: '" + newName + "' at " + newAddress);
                try {
                    BtDevice pairDevice = new BtDevice();
                    pairDevice.services = new ArrayList();
                    pairDevice.device = device;

                    pairDevice.name = newName;
                    pairDevice.address = device.getAddress();
                    // No duplicate check is made, so a device reported twice in one run appears
                    // twice and connectToDevice picks the first.
                    devices.add(pairDevice);
                    CityGuide.OnBTAddDevice(newName, newAddress);
                } catch (Exception e) {
                    Log.e("MBT BluetoothReceiver", "MBT Exception", e);
                }
            }
        }
        // scan started
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Log.i("MBT BluetoothReceiver", "MBT Discovery started");
            // Each new scan starts from an empty list, so connectToDevice only finds devices seen
            // since the latest discovery start.
            devices.clear();
        }
        // scan ended
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.i("MBT BluetoothReceiver", "MBT Discovery finished");
        }
    }

    // leaves the device list uninitialized
    public BluetoothReceiver(int i) {}
}
