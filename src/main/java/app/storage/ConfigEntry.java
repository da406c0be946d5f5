package app.storage;

import sdk.model.FileInfo;
import telmerex.sdk.core.SdkUtils;

/**
 * A configuration value of the secure storage (the SDK core's twin of app.cardstore.PlainRecord):
 * by name in the V23 format, by row id in the V24 format with its payload. setPayload replaces the
 * data, which getNonce and getData return.
 */
public class ConfigEntry implements FileInfo {
    private final long timestamp;
    private final String name;
    private byte[] data;
    private final byte[] payload;

    public ConfigEntry(String name, byte[] data) {
        this.timestamp = 0;
        this.name = name;
        this.data = data.clone();
        this.payload = new byte[0];
    }

    public ConfigEntry(long id, byte[] data, byte[] payload) {
        this.timestamp = id;
        this.name = "";
        this.data = data.clone();
        this.payload = payload.clone();
    }

    public byte[] getData() {
        return data.clone();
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
    public byte[] getPayload() {
        return payload.clone();
    }

    @Override
    public byte[] getKey() {
        return SdkUtils.longToBytes(timestamp);
    }

    @Override
    public byte[] getNonce() {
        return data.clone();
    }

    @Override
    public void setPayload(byte[] payload) {
        this.data = payload.clone();
    }
}
