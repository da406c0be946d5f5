package com.assaabloy.mobilekeys.api.ble;

/** The Bluetooth roles a scan may use. */
public enum BluetoothMode {
    SINGLE, DUAL
}
