package app.storage;

import telmerex.sdk.core.SdkUtils;

/**
 * A stored entry found by its row id, with an integer value (the V23 format's version) beside its
 * data and header.
 */
public class IndexedRecord extends StoredEntry {
    private final long id;
    private final long integerValue;

    public IndexedRecord(long id, long integerValue, byte[] data, byte[] header) {
        super(data, header);
        this.id = id;
        this.integerValue = integerValue;
    }

    public long getId() {
        return id;
    }

    public long getIntegerValue() {
        return integerValue;
    }

    @Override
    public String getName() {
        return String.valueOf(id);
    }

    @Override
    public long getTimestamp() {
        return id;
    }

    /** The row id, then the integer value. */
    @Override
    public byte[] getKey() {
        byte[] key = new byte[16];
        System.arraycopy(SdkUtils.longToBytes(id), 0, key, 0, 8);
        System.arraycopy(SdkUtils.longToBytes(integerValue), 0, key, 8, 8);
        return key;
    }
}
