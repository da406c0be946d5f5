package sdk.core;

/**
 * Transport interfaces used for proximity communication
 */
public enum ProximityTransport {
    BLE(0),
    NFC_HCE(1);

    ProximityTransport(int code) {
    }
}
