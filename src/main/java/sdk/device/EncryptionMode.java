package sdk.device;

/**
 * How data between the SDK and a reader travels: plain, or encrypted and MACed with the file
 * keys (app.connection.PayloadType in the reader plugin).
 */
public enum EncryptionMode {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
