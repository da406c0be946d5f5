package app.storage;

import sdk.model.FileInfo;

/**
 * What the secure storage's entries share: their data, which getNonce and getData return and
 * setPayload replaces (encryption writes its result there), and their payload.
 */
abstract class StoredEntry implements FileInfo {
    private byte[] data;
    private final byte[] payload;

    StoredEntry(byte[] data, byte[] payload) {
        this.data = data.clone();
        this.payload = payload.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public byte[] getNonce() {
        return data.clone();
    }

    @Override
    public byte[] getPayload() {
        return payload.clone();
    }

    @Override
    public void setPayload(byte[] payload) {
        this.data = payload.clone();
    }
}
