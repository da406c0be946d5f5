package app.storage;

import telmerex.sdk.core.SdkUtils;

/**
 * A stored file of the secure storage (the SDK core's twin of app.cardstore.ProtectedRecord): by
 * display id in the V23 format; by local id and display id (its type, FILE or DEF, is the store's) with its payload
 * in the V24 format.
 */
public class Record extends StoredEntry {
    private final long localId;
    private final String displayId;

    public Record(String displayId, byte[] data) {
        this(0, data, "", displayId, new byte[0]);
    }

    public Record(long localId, byte[] data, String type, String displayId, byte[] payload) {
        super(data, payload);
        this.localId = localId;
        this.displayId = displayId;
    }

    public long getId() {
        return localId;
    }

    @Override
    public String getName() {
        return displayId;
    }

    @Override
    public long getTimestamp() {
        return localId;
    }

    /** The local id, which both formats keep from write to read (V23 files all have 0). */
    @Override
    public byte[] getKey() {
        return SdkUtils.longToBytes(localId);
    }
}
