package app.storage;

import telmerex.sdk.core.SdkUtils;

/**
 * A configuration value of the secure storage (the SDK core's twin of app.cardstore.PlainRecord):
 * by name in the V23 format, by row id in the V24 format with its payload.
 */
public class ConfigEntry extends StoredEntry {
    private final long timestamp;
    private final String name;

    public ConfigEntry(String name, byte[] data) {
        super(data, new byte[0]);
        this.timestamp = 0;
        this.name = name;
    }

    public ConfigEntry(long id, byte[] data, byte[] payload) {
        super(data, payload);
        this.timestamp = id;
        this.name = "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public byte[] getKey() {
        return SdkUtils.longToBytes(timestamp);
    }
}
