/*
 * Checked exception for the library layer; it carries a message, a cause, or both, from the BLE
 * core.
 */
package ble2;

public class BleLibException extends Exception {
    public BleLibException(String message) {
        super(message);
    }

    public BleLibException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleLibException(Throwable cause) {
        super(cause);
    }
}
