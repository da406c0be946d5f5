package ble;

/**
 * A GATT service could not be made.
 */
public class BleServiceException extends BleException {
    public BleServiceException(String message) {
        super(message);
    }
}
