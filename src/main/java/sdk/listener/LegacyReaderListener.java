package sdk.listener;

import sdk.core.FileKeyFormat;
import sdk.core.IdentifierType;
import sdk.core.ProximityTransport;

/**
 * What a reader sends: identifier events, card state changes and data.
 */
public interface LegacyReaderListener extends BaseListener {
    void onIdentifierEvent(long identifier, IdentifierType type, int eventId, ProximityTransport transport);

    void onCardStateChanged(FileKeyFormat keyFormat, ProximityTransport transport);

    void onDataReceived(byte[] data, FileKeyFormat keyFormat, ProximityTransport transport);
}
