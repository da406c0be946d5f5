/*
 * A BleException for ATT errors that can carry an AttError; attError stays null when the exception
 * is built from a message or a cause.
 */
package ble;

import ble2.AttError;

public class AttException extends BleException {

	private AttError attError;

	public AttException(String message) {
		super(message);
	}

	public AttError getAttError() {
		return attError;
	};

	public AttException(AttError attError) {
		super("ATT Error:" + attError.toString());
		this.attError = attError;
	};

	public AttException(Throwable cause) {
		super(cause);
	}
}
