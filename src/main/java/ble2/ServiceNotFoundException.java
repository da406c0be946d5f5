/*
 * Thrown by stopService, hasService and removeService when the core raises BleConnectionException.
 */
package ble2;

public class ServiceNotFoundException extends BleLibException {
    public ServiceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
