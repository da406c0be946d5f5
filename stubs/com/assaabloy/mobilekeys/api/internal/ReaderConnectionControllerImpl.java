// Stand-in for the Seos SDK's reader connection controller, which the first commit doesn't hold:
// the BLE reader protocol is the SDK core's part and is not rebuilt. It keeps the scan
// configuration and whether a scan runs, and finds no reader.
package com.assaabloy.mobilekeys.api.internal;

import android.app.Notification;
import android.content.Context;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.network.ReaderNetworkSettings;

public class ReaderConnectionControllerImpl implements ReaderConnectionController {
    private final ScanConfiguration scanConfiguration;
    private boolean scanning;

    public ReaderConnectionControllerImpl(Context context, ScanConfiguration scanConfiguration,
            Object nfcParameters, ReaderNetworkSettings networkSettings) {
        this.scanConfiguration = scanConfiguration;
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    @Override
    public void startForegroundScanning(Notification notification) {
        scanning = true;
    }

    @Override
    public void stopScanning() {
        scanning = false;
    }
}
