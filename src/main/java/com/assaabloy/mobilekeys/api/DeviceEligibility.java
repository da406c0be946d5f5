package com.assaabloy.mobilekeys.api;

/** Whether this device can hold mobile keys. */
public final class DeviceEligibility {
    private final boolean eligible;

    public DeviceEligibility(boolean eligible) {
        this.eligible = eligible;
    }
}
