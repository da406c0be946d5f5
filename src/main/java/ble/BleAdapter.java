/*
 * Wraps either the platform Bluetooth adapter or, when BleUtils.isEmulator reports an emulator, an
 * EmulatedBleAdapter, and routes each call to whichever one the constructor created. The choice is
 * fixed once in the static emulated flag, so only one of the two fields is ever set. Calls that
 * need Lollipop-level APIs return false or null on older systems.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ble2.BleAdapterState;

public final class BleAdapter {
	private BluetoothAdapter adapter;
	private EmulatedBleAdapter emulatedAdapter;
	/**
	 * Computed once when the class loads, so every instance makes the same choice.
	 */
	private final static boolean emulated = BleUtils.isEmulator();
	
	
	public boolean isMultipleAdvertisingSupported() {
		if (emulated) {
			return emulatedAdapter.isEnabled();
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return false;
			}
			return adapter.isMultipleAdvertisementSupported();
		}
	}
	
	public BluetoothLeAdvertiser getAdvertiser() {
		if (emulated) {
			return emulatedAdapter.getAdvertiser();
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return null;
			}
			return adapter.getBluetoothLeAdvertiser();
		}
	}

	@SuppressWarnings("deprecation")
	public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (emulated) {
			// On the emulator the callback is not passed on; the emulated scan is started with
			// null.
			return emulatedAdapter.startLeScan(null);
		} else {
			return adapter.startLeScan(callback);
		}
	}
	
	/**
	 * A reported system feature decides the answer alone; otherwise an emulator counts as capable,
	 * and a real device counts as capable when it has an adapter.
	 */
	public boolean hasBleFeature(Context context) {
		boolean status = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
		if (!status) {
			if (emulated) {
				status = true;
			} else {
				status = (adapter != null);
			}
		}
		return status;

	}


	public BluetoothLeScanner getScanner() {
		if (emulated) {
			return emulatedAdapter.getScanner();
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return null;
			}
			return adapter.getBluetoothLeScanner();
		}
	}

	@SuppressWarnings({ "unused", "deprecation" })
	public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (emulated) {
			emulatedAdapter.stopLeScan(null);
		} else {
			adapter.stopLeScan(callback);
		}
	}
	
	
	
	@SuppressWarnings("deprecation")
	public BleAdapter(BluetoothManager bluetoothManager) {
		if (emulated) {
			emulatedAdapter = new EmulatedBleAdapter();
		} else {
			
			// getAdapter returns null on hardware without Bluetooth, and hasBleFeature checks for
			// that case.
			adapter = bluetoothManager.getAdapter();
		}
	}
	
	public BleAdapterState getState() {
		int state;
		if (emulated) {
			state = emulatedAdapter.getState();
		} else {
			state = adapter.getState();
		}
		// Maps the platform state constants onto BleAdapterState; any other value becomes Unknown.
		switch (state) {
		
		case BluetoothAdapter.STATE_ON:
			return BleAdapterState.BleAdapterStateOn;
			
		case BluetoothAdapter.STATE_OFF:
			return BleAdapterState.BleAdapterStateOff;
			
		case BluetoothAdapter.STATE_TURNING_ON:
			return BleAdapterState.BleAdapterStateTurningOn;
			
		case BluetoothAdapter.STATE_TURNING_OFF:
			return BleAdapterState.BleAdapterStateTurningOff;
			
		default:
			return BleAdapterState.BleAdapterStateUnknown;
		}
	}
	

}
