package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/** Scans for readers with the scan configuration and opens them. */
public interface ReaderConnectionController {
    boolean isScanning();

    ScanConfiguration getScanConfiguration();

    void startForegroundScanning(Notification notification) throws LorvoTorException;

    void stopScanning();
}
