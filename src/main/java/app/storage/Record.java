package app.storage;

import sdk.model.FileInfo;
import telmerex.sdk.core.SdkUtils;

/**
 * A stored file of the secure storage (the SDK core's twin of app.cardstore.ProtectedRecord): by
 * id in the V23 format; by row id, file id and definition id with its payload in the V24 format.
 * setPayload replaces the data, which getNonce and getData return.
 */
public class Record implements FileInfo {
    private final long timestamp;
    private final String id;
    private final String definitionId;
    private byte[] data;
    private final byte[] payload;

    public Record(String id, byte[] data) {
        this(0, data, id, "", new byte[0]);
    }

    public Record(long localId, byte[] data, String id, String definitionId, byte[] payload) {
        this.timestamp = localId;
        this.id = id;
        this.definitionId = definitionId;
        this.data = data.clone();
        this.payload = payload.clone();
    }

    public String getId() {
        return id;
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public byte[] getPayload() {
        return payload.clone();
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

    @Override
    public byte[] getNonce() {
        return data.clone();
    }

    @Override
    public void setPayload(byte[] payload) {
        this.data = payload.clone();
    }
}
