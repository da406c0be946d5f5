package com.assaabloy.mobilekeys.api.ble;

/** A reader found by a scan: its Bluetooth address. */
public final class Reader {
    private final String address;

    public Reader(String address) {
        this.address = address;
    }
}
