package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Callbacks for BLE advertising and scanning events.
 */
public interface BleCallback {
	/**
	 * The device advertising started successfully.
	 * 
	 * @param settingsInEffect Actual settings used in advertising.
	 */
	void onStartSuccess(AdvertiseSettings settingsInEffect);

	/**
	 * Advertising startup failed.
	 * 
	 * @param errorCode Error code for advertising start failures.
	 */
	void onStartFailure(int errorCode);

	/**
	 * Advertising has been stopped.
	 */
	void onStopped(int error);

	/**
	 * A device has been found.
	 */
	void onDeviceFound(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord);

}
