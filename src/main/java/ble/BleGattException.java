package ble;

/**
 * A BleException for GATT failures that carries only a message.
 */
public class BleGattException extends BleException {
	public BleGattException(String message) {
		super(message);
	}
}
