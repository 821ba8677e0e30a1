package unnamed;

import java.util.ArrayList;

/** A GATT service of a connected device and its characteristics. */
public final class BtService {
    public String uuid;
    public ArrayList<BtCharacteristic> characteristics;

    // UUID strings must match exactly, including case.
    public BtCharacteristic findCharacteristic(String uuid) {
        for (BtCharacteristic characteristic : characteristics) {
            if (characteristic.uuid.equals(uuid)) return characteristic;
        }
        return null;
    }
}
