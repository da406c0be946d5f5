package app.connection;

/**
 * The state of a BLE or HCE interface as the plugin reports it (lib.LibState at the library's
 * level).
 */
public enum InterfaceState {
    InterfaceStateUnknown,
    InterfaceStateInitDone,
    InterfaceStateDisabled,
    InterfaceStateEnabled,
    InterfaceStateConnected,
    InterfaceStateDisconnected,
    InterfaceStateErrorNotSupported,
    InterfaceStateErrorNotActivated,
    InterfaceStateErrorGeneral
}
