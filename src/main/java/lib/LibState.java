package lib;

/**
 * The state a BLE or HCE library reports to its ActiveInterface.
 */
public enum LibState {
    LibStateUnknown,
    LibStateInitDone,
    LibStateDisabled,
    LibStateEnabled,
    LibStateConnected,
    LibStateDisconnected,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated,
    LibStateErrorGeneral
}
