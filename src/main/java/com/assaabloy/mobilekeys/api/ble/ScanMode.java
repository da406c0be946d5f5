package com.assaabloy.mobilekeys.api.ble;

/** What a reader scan favours. */
public enum ScanMode {
    OPTIMIZE_POWER_CONSUMPTION, OPTIMIZE_PERFORMANCE
}
