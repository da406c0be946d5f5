package app.storage;

import telmerex.sdk.core.SdkUtils;

/**
 * A stored file of the secure storage (the SDK core's twin of app.cardstore.ProtectedRecord): by
 * id in the V23 format; by row id, file id and definition id with its payload in the V24 format.
 */
public class Record extends StoredEntry {
    private final long timestamp;
    private final String id;
    private final String definitionId;

    public Record(String id, byte[] data) {
        this(0, data, id, "", new byte[0]);
    }

    public Record(long localId, byte[] data, String id, String definitionId, byte[] payload) {
        super(data, payload);
        this.timestamp = localId;
        this.id = id;
        this.definitionId = definitionId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** The row id, then the file id and definition id as UTF-8. */
    @Override
    public byte[] getKey() {
        byte[] row = SdkUtils.longToBytes(timestamp);
        byte[] names = SdkUtils.toUtf8Bytes(String.valueOf(id) + String.valueOf(definitionId));
        byte[] key = new byte[row.length + names.length];
        System.arraycopy(row, 0, key, 0, row.length);
        System.arraycopy(names, 0, key, row.length, names.length);
        return key;
    }
}
