/*
 * NFC states, from unknown or unsupported through enabled, activated and deactivated.
 */
package sdk.core;

public enum NfcState {
    UNKNOWN(0),
    NOT_SUPPORTED(1),
    NOT_HARDWARE_ENABLED(2),
    HARDWARE_ENABLED(3),
    ACTIVATED(4),
    DEACTIVATED(5);

    NfcState(int code) {
    }
}
