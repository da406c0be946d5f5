/*
 * Base checked exception for errors in the ble package, built from a message, a cause or both.
 */
package ble;

public class BleException extends Exception {
	public BleException(String message) {
		super(message);
	}

	public BleException(String message, Throwable cause) {
		super(message, cause);
	}

	public BleException(Throwable cause) {
		super(cause);
	}
}
