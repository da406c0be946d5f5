/*
 * Stands in for the platform adapter when the app runs on an emulator. The state starts as
 * STATE_OFF and no method here changes it, so isEnabled returns false and getAdvertiser and
 * getScanner return null. startLeScan succeeds only when it is given a non-null callback.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.UUID;

import ble2.BleSingleton;

public final class EmulatedBleAdapter {
	static {
		// Forces BleSingleton to be created as soon as this class loads.
		BleSingleton.getInstance();
	}

	@SuppressWarnings("unused")
	private boolean enabled;
	private int state = BluetoothAdapter.STATE_OFF;

	public BluetoothLeAdvertiser getAdvertiser() {
		if (this.getState() != BluetoothAdapter.STATE_ON) {
			return null;
		}
		if (!isEnabled()) {
			return null;
		}
		return null;
	}

	public BluetoothLeScanner getScanner() {
		if (this.getState() != BluetoothAdapter.STATE_ON) {
			return null;
		}
		return null;
	}

	public int getState() {
		return state;
	}

	public boolean isEnabled() {
		if (this.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}
		return enabled;
	}

	/**
	 * Package-private, so only code in ble, such as BleAdapter, can create one.
	 */
	EmulatedBleAdapter() {
		this.state = BluetoothAdapter.STATE_OFF;
		enabled = true;
	}

	@SuppressWarnings("unused")
	public interface ScanCallback {

	}

	@Deprecated
	public boolean startLeScan(ScanCallback callback) {
		return startLeScanFiltered(null, callback);
	}

	@Deprecated
	public void stopLeScan(ScanCallback callback) {
	}

	@Deprecated
	public boolean startLeScanFiltered(UUID[] uuid, ScanCallback callback) {
		// Returns true only when a callback is given; the uuid array is not read.
		return (callback != null);
	}

	
}
