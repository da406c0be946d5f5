package sdk.listener;

import sdk.core.ProximityTransport;

/**
 * What a reader sends, with the reader's own events.
 */
public interface ReaderListener extends LegacyReaderListener {
    void onReaderEvent(int eventType, ProximityTransport transport);
}
