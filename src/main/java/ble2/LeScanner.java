/*
 * Scans for BLE devices through the pre-Lollipop BluetoothAdapter LeScanCallback and reports only
 * devices that advertise a service UUID from a filter list. Scan start and stop are posted to the
 * main looper, and the scanning flag changes only when those tasks run. Advertising is not
 * supported.
 */
package ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import ble.AdvertisementParser;
import ble.BleAdapter;
import ble.BleCallback;

import java.util.ArrayList;
import java.util.UUID;

/*
   Scanner per API < 21
 */
public class LeScanner implements ScanController, BluetoothAdapter.LeScanCallback {
	
	static {
    	BleSingleton.getInstance();
    }

	private final BleAdapter adapterHolder;
	private boolean scanning = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AdvertisementParser scanFilter;
	private final BleCallback scanCallback;
	/**
	 * The filter list from the last startScanWithFilter; while it is null, startScan refuses to
	 * run and onLeScan drops every result.
	 */
	private ArrayList<UUID> scanResults;

	public LeScanner(final BleAdapter adapterHolder, final BleCallback scanCallback) {
		this.adapterHolder = adapterHolder;
		this.scanFilter = new AdvertisementParser();
		this.scanCallback = scanCallback;
	}

	@Override
	public boolean startScan() {
		// Restarts the scan with the stored filter, posting the stop before the start on the same
		// handler so they run in that order.
		if (scanResults == null)
			return false;
		stopScan();
		return startScanWithFilter(scanResults);
	}

	@Override
	public boolean stopScan() {
		if (handler == null)
			return false;
		// Returns false if a posted start has not run yet, because scanning is still false.
		if (!scanning)
			return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapterHolder.stopLeScan((BluetoothAdapter.LeScanCallback) LeScanner.this);
				scanning = false;
			}
		});
		return true;
	}

	@Override
	public boolean stopAdvertising(){
		throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		if (scanResults == null)
			return;
		if (scanFilter == null)
			return;
		if (scanCallback == null)
			return;
		// The parser is shared across callbacks; only the single service UUID it extracts is
		// checked against the filter.
		scanFilter.parse(scanRecord);
		if (!scanFilter.hasServiceUuid())
			return;
		if (!scanResults.contains(scanFilter.getServiceUuid()))
			return;
		scanCallback.onDeviceFound(device, rssi, scanRecord);
	}

	@Override
	public boolean startScanWithFilter(final ArrayList<UUID> services) {
		if (handler == null)
			return false;
		// Stores the list reference without copying it, and posts the start without stopping a
		// scan already running.
		scanResults = services;
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapterHolder.startLeScan((BluetoothAdapter.LeScanCallback) LeScanner.this);
				scanning = true;
			}
		});
		return true;
	}

	@Override
	public boolean startAdvertisingWithData(final ArrayList<UUID> aServices, final BleLibPowerLevel aPowerLevel) {
		throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
	}

	

}
