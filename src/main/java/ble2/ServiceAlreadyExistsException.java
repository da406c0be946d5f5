/*
 * Thrown by BleLibrary.addService when the core raises BleTimeoutException while adding the
 * service.
 */
package ble2;

public class ServiceAlreadyExistsException extends BleLibException {
    public ServiceAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
