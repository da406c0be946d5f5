package ble;

/**
 * Checked exception for timeouts; it extends Exception directly, so catching BleException does not
 * catch it.
 */
public class BleTimeoutException extends Exception {
    public BleTimeoutException(String message) {
        super(message);
    }
}
