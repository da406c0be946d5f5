package app.connection;

/**
 * The link a reader connection runs over: BLE, HCE, or LC (the SDK's own messages).
 */
public enum ConnectionType {
    BLE,
    HCE,
    LC,
    UNKNOWN
}
