package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/** A device kept from a scan, with the services found once it is connected. */
public final class BtDevice {
    public String address;
    public String name;
    public BluetoothDevice device;
    public ArrayList<BtService> services;

    // UUID strings must match exactly, including case.
    public BtService findService(String uuid) {
        for (BtService service : services) {
            if (service.uuid.equals(uuid)) return service;
        }
        return null;
    }
}
