package ble2;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans for peers (Master mode) or advertises services (Slave mode), reporting to a
 * ble.BleCallback. LeScanner serves API levels below 21, LollipopScanner the others.
 */
public interface ScanController {
	boolean startScan();

	boolean stopScan();

	boolean stopAdvertising();

	boolean startScanWithFilter(ArrayList<UUID> services);

	boolean startAdvertisingWithData(ArrayList<UUID> services, BleLibPowerLevel powerLevel);
}
