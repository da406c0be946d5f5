package ble2;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import ble.BleAdapter;
import ble.BleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
   Scanner and advertiser for API >= 21: scan failures reach the callback as onStartFailure (the
   scan error code), advertising failures as onStopped (the advertise error code).
 */
public class LollipopScanner implements ScanController {

	private final BleAdapter adapterHolder;
	private final BleCallback scanCallback;
	private ArrayList<UUID> scanServices;
	private boolean scanning = false;
	private boolean advertising = false;

	private final ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			scanCallback.onDeviceFound(result.getDevice(), result.getRssi(), record == null ? new byte[0] : record.getBytes());
		}

		@Override
		public void onScanFailed(int errorCode) {
			scanning = false;
			scanCallback.onStartFailure(errorCode);
		}
	};

	private final AdvertiseCallback leAdvertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			scanCallback.onStartSuccess(settingsInEffect);
		}

		@Override
		public void onStartFailure(int errorCode) {
			advertising = false;
			scanCallback.onStopped(errorCode);
		}
	};

	public LollipopScanner(final BleAdapter adapterHolder, final BleCallback scanCallback) {
		this.adapterHolder = adapterHolder;
		this.scanCallback = scanCallback;
	}

	@Override
	public boolean startScan() {
		if (scanServices == null)
			return false;
		stopScan();
		return startScanWithFilter(scanServices);
	}

	@Override
	public boolean stopScan() {
		BluetoothLeScanner scanner = adapterHolder.getScanner();
		if (scanner == null || !scanning)
			return false;
		scanner.stopScan(leScanCallback);
		scanning = false;
		return true;
	}

	/** Its one caller is BleModeController.stopSlaveAdvertising: ends a running advertisement. */
	@Override
	public boolean stopAdvertising() {
		BluetoothLeAdvertiser advertiser = adapterHolder.getAdvertiser();
		if (advertiser == null || !advertising)
			return false;
		advertiser.stopAdvertising(leAdvertiseCallback);
		advertising = false;
		return true;
	}

	@Override
	public boolean startScanWithFilter(final ArrayList<UUID> services) {
		scanServices = services;
		BluetoothLeScanner scanner = adapterHolder.getScanner();
		if (scanner == null)
			return false;
		if (scanning)
			scanner.stopScan(leScanCallback);
		List<ScanFilter> filters = new ArrayList<>(services.size());
		for (UUID service : services) {
			filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
		}
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanner.startScan(filters, settings, leScanCallback);
		scanning = true;
		return true;
	}

	@Override
	public boolean startAdvertisingWithData(final ArrayList<UUID> services, final BleLibPowerLevel powerLevel) {
		BluetoothLeAdvertiser advertiser = adapterHolder.getAdvertiser();
		if (advertiser == null)
			return false;
		if (advertising)
			advertiser.stopAdvertising(leAdvertiseCallback);
		// The power levels are numbered as AdvertiseSettings' ADVERTISE_TX_POWER_* constants.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setTxPowerLevel(powerLevel.getLevel())
				.setConnectable(true)
				.build();
		AdvertiseData.Builder data = new AdvertiseData.Builder();
		for (UUID service : services) {
			data.addServiceUuid(new ParcelUuid(service));
		}
		advertiser.startAdvertising(settings, data.build(), leAdvertiseCallback);
		advertising = true;
		return true;
	}
}
