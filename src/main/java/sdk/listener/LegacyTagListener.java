package sdk.listener;

import sdk.core.FileInfo;
import sdk.core.ProximityTransport;

/**
 * A file's events: discovered (deployed or changed by the backend), read and written by a reader.
 */
public interface LegacyTagListener extends BaseListener {
    void onFileUpdate(FileInfo fileInfo);

    void onFileRead(FileInfo fileInfo, ProximityTransport transport);

    void onFileWrite(FileInfo fileInfo, ProximityTransport transport);
}
