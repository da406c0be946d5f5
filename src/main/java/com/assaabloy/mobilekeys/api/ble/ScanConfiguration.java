package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import java.util.ArrayList;
import java.util.List;

/** How readers are scanned for: the opening triggers, the lock service codes, mode and signal. */
public final class ScanConfiguration {
    private final List<OpeningTrigger> openingTriggers;
    private int[] lockServiceCodes;
    private BluetoothMode bluetoothMode = BluetoothMode.SINGLE;
    private ScanMode scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
    private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;

    private ScanConfiguration(List<OpeningTrigger> openingTriggers, int lockServiceCode) {
        this.openingTriggers = new ArrayList<>(openingTriggers);
        this.lockServiceCodes = new int[] {lockServiceCode};
    }

    /** The mode is kept only on a phone with a Bluetooth adapter. */
    public void setBluetoothModeIfSupported(BluetoothMode mode) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            bluetoothMode = mode;
        }
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setLockServiceCodes(int... lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes.clone();
    }

    public void setRssiSensitivity(RssiSensitivity rssiSensitivity) {
        this.rssiSensitivity = rssiSensitivity;
    }

    public static final class Builder {
        private final List<OpeningTrigger> openingTriggers;
        private final int lockServiceCode;

        public Builder(List<OpeningTrigger> openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(openingTriggers, lockServiceCode);
        }
    }
}
