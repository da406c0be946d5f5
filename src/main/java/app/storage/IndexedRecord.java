package app.storage;

import sdk.model.FileInfo;
import telmerex.sdk.core.SdkUtils;

/**
 * A stored entry found by its row id, with an integer value (the V23 format's version) beside its
 * data and header. setPayload replaces the data, which getNonce and getData return.
 */
public class IndexedRecord implements FileInfo {
    private final long id;
    private final long integerValue;
    private byte[] data;
    private final byte[] header;

    public IndexedRecord(long id, long integerValue, byte[] data, byte[] header) {
        this.id = id;
        this.integerValue = integerValue;
        this.data = data.clone();
        this.header = header.clone();
    }

    public long getId() {
        return id;
    }

    public long getIntegerValue() {
        return integerValue;
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public String getName() {
        return String.valueOf(id);
    }

    @Override
    public long getTimestamp() {
        return id;
    }

    @Override
    public byte[] getPayload() {
        return header.clone();
    }

    /** The row id, then the integer value. */
    @Override
    public byte[] getKey() {
        byte[] key = new byte[16];
        System.arraycopy(SdkUtils.longToBytes(id), 0, key, 0, 8);
        System.arraycopy(SdkUtils.longToBytes(integerValue), 0, key, 8, 8);
        return key;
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
