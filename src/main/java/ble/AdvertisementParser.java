/*
 * Scans a BLE advertisement payload as a run of length, type and data records, and remembers where
 * a 128-bit service UUID record starts and how long it is. parse must run first: it copies the
 * bytes into a little-endian buffer and walks it once. getServiceUuid later rereads those 16 bytes
 * from the same buffer.
 */
package ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class AdvertisementParser {

	private ByteBuffer buffer = null;
	private int uuidOffset = Short.MAX_VALUE;
	private int uuidLength = Short.MAX_VALUE;

	private void parseRecords() {
		while (buffer.hasRemaining()) {

			// The length byte is read unsigned and counts the type byte plus the data.
			int recordLen = buffer.get() & 0xFF;
			if (recordLen == 0 || !buffer.hasRemaining()) {
				break;
			}
			byte type = buffer.get();
			int start = buffer.position();
			// A record that runs past the end of the data stops the scan, so a truncated tail is
			// ignored.
			if (recordLen - 1 > buffer.remaining()) {
				break;
			}
			if (type == 0x07) { // AD_COMPLETE_UUID=128_BIT

				uuidOffset = start;
				uuidLength = recordLen - 1;

				((Buffer) buffer).position(start + recordLen - 1);
			} else if (type == 0x01) { // AD_TYPE_FLAGS

				((Buffer) buffer).position(start + recordLen - 1);

			} else if (type == 0) { // AD_TYPE_RESERVED
				/*
				 * Oprirea parsarii
				 */

				break;
			} else {

				((Buffer) buffer).position(start + recordLen - 1);
			}
		}
	}

	public void parse(byte[] data) {
		// Reset so that a payload without a UUID record reports none.
		uuidOffset = Short.MAX_VALUE;
		buffer = ByteBuffer.allocateDirect(data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(data);
		((Buffer) buffer).flip();
		this.parseRecords();
	}

	public final UUID getServiceUuid() {
		if (hasServiceUuid() == false) {
			return null;
		}
		((Buffer) buffer).position(uuidOffset);
		// With little-endian order, the first eight bytes give the low half of the UUID and the
		// next eight give the high half.
		long lsb = buffer.getLong();
		long msb = buffer.getLong();
		UUID uuid = new UUID(msb, lsb);
		return uuid;
	}

	public boolean hasServiceUuid() {
		if (uuidOffset == Short.MAX_VALUE) {
			return false;
		}
		if (uuidLength != 16) {
			return false;
		}
		if (buffer == null) {
			return false;
		}
		return true;
	}

}
