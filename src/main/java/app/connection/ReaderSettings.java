package app.connection;

import protection.ProtectionMode;

/**
 * How the SDK core configures the reader plugin: the protection of its card database.
 */
public class ReaderSettings {
    private final ProtectionMode protectionMode;

    public ReaderSettings(ProtectionMode protectionMode) {
        this.protectionMode = protectionMode;
    }

    public ProtectionMode getProtectionMode() {
        return protectionMode;
    }
}
