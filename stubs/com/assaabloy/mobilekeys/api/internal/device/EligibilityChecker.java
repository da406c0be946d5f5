// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.device;

import android.content.Context;
import android.content.pm.PackageManager;
import com.assaabloy.mobilekeys.api.DeviceEligibility;

public final class EligibilityChecker {
    private EligibilityChecker() {
    }

    /** A phone with Bluetooth LE can hold mobile keys. */
    public static DeviceEligibility checkEligibility(Context context) {
        return new DeviceEligibility(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }
}
