package ble;

/**
 * A GATT characteristic that cannot be used as asked. Unchecked: BleCharacteristic reports its
 * own construction errors as BleException.
 */
public class BleCharacteristicException extends RuntimeException {
    public BleCharacteristicException(String message) {
        super(message);
    }
}
