/*
 * Holds the current Peer and, after release, keeps only that peer's UUID. Setting a new device or
 * peer drops the kept UUID.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import ble2.BleSingleton;

public class PeerHolder {

	private Peer peer;
	private UUID uuid;

	static {
		BleSingleton.getInstance();
	}

	public Peer getPeer() {
		if (peer == null) {
			return null;
		}
		return peer;
	}

	public void setDevice(BluetoothDevice device) {
		this.peer = new Peer(device);
		uuid = null;
	}

	public void setPeer(Peer peer) {
		this.peer = peer;
		uuid = null;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void release() {
		if (peer == null) {
			return;
		}
		// The UUID must be read before clear, because clear sets the peer's UUID to null.
		this.uuid = peer.getUuid();
		peer.clear();
		peer = null;
	}
}
