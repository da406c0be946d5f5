package app.notify;

import java.util.UUID;

import app.connection.ConnectionType;
import sdk.model.FileId;

/**
 * What the reader protocol's commands report while a reader works on a card file: a write to
 * the file, a read of it, the reader's Tag 1 context to verify, and data the reader sends for the
 * SDK.
 */
public interface Notifier {
    void notifyFileUpdate(FileId fileId, byte fileType, boolean ownerMatches, ConnectionType connection,
            UUID sessionId, int offset, int length);

    void notifyFileRead(FileId fileId, ConnectionType connection, UUID sessionId);

    boolean verifyResponse(byte[] context, ConnectionType connection, FileId fileId, UUID sessionId);

    void notifyData(byte[] data, ConnectionType connection, UUID sessionId);
}
