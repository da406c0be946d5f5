package ble;

/**
 * A BleException for scan failures that carries only a message.
 */
public class BleScanException extends BleException {
	public BleScanException(String message) {
		super(message);
	}
}
