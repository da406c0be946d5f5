/*
 * A BleException for connection failures that carries only a message.
 */
package ble;

public class BleConnectionException extends BleException {
	public BleConnectionException(String message) {
		super(message);
	}
}
