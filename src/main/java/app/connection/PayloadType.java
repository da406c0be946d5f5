package app.connection;

/**
 * Data the SDK sends to a reader: plain, or encrypted and MACed with the file keys.
 */
public enum PayloadType {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
