/*
 * Thrown by stopService, hasService and removeService when the core raises BleGattException.
 */
package ble2;

public class ServiceWrongStateException extends BleLibException {
    public ServiceWrongStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
