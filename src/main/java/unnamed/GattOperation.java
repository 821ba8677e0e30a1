package unnamed;

/** An entry of the GATT queue: a read when value is null, else a write of value. */
public final class GattOperation {
    public byte[] value;
    // set once the request is issued; a busy entry is not changed any more
    public boolean busy;
    public BtService service;
    public BtCharacteristic characteristic;
}
