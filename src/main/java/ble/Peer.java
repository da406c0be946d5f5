/*
 * Pairs a BluetoothDevice with a UUID derived from it. The UUID is name-based on the device
 * address, so the same address always yields the same UUID. A random UUID is used when there is no
 * device or the address cannot be read. After clear, both getters return null.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

import ble2.BleSingleton;

public final class Peer {

	private BluetoothDevice device = null;
	private UUID uuid;

	static {
		// Forces BleSingleton to be created when this class loads.
		BleSingleton.getInstance();
	}

	public Peer(BluetoothDevice device) {
		this.device = device;
		this.generateUuid();
	}

	private void generateUuid() {
		if (device != null) {
			try {
				uuid = UUID.nameUUIDFromBytes(device.getAddress().getBytes(
						Charset.defaultCharset()));

			} catch (Exception e) {
				// Any failure while reading or encoding the address falls back to a random UUID.
				uuid = UUID.randomUUID();
			}
		} else {
			uuid = UUID.randomUUID();
		}
	}

	public void clear() {
		device = null;
		uuid = null;
	}

	public final BluetoothDevice getDevice() {
		return device;
	}

	public final UUID getUuid() {
		return uuid;
	}

	public boolean hasDevice() {
		return (device != null);
	}

	@Override
	public String toString() {
		String result = "Bluetooth Device with UUID " + uuid;
		return result;

	}

}
