package app.connection;

import sdk.model.FileId;

/**
 * What the plugin knows of a card file's connection: whether it is internal, active, connected
 * read-write, and whether readers may reach it.
 */
public class ConnectionInfo {
    private final FileId fileId;
    private final boolean internal;
    private final boolean active;
    private final boolean connected;
    private final boolean allowed;

    public ConnectionInfo(FileId fileId, boolean internal, boolean active, boolean connected, boolean allowed) {
        this.fileId = fileId;
        this.internal = internal;
        this.active = active;
        this.connected = connected;
        this.allowed = allowed;
    }

    public FileId getFileId() {
        return fileId;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
