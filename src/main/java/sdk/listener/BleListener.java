package sdk.listener;

import sdk.core.FileInfo;
import sdk.core.ProximityTransport;
import sdk.core.SubFileInfo;

/**
 * A file's events, with the start and result of a reader's transaction on one of its subfiles.
 */
public interface BleListener extends LegacyTagListener {
    void onTagTransactionStart(SubFileInfo subFileInfo, FileInfo fileInfo, ProximityTransport transport);

    void onTagOperationResult(SubFileInfo subFileInfo, FileInfo fileInfo, ProximityTransport transport);
}
