package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

/** A GATT characteristic under its UUID string. */
public final class BtCharacteristic {
    public String uuid;
    public BluetoothGattCharacteristic characteristic;
}
