package com.assaabloy.mobilekeys.api.ble;

/** How weak a reader's signal may be for it to be seen. */
public enum RssiSensitivity {
    LOW, NORMAL, HIGH
}
