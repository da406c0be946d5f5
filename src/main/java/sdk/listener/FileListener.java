package sdk.listener;

import sdk.core.IdentifierType;
import sdk.core.NfcState;
import sdk.core.ProximityTransport;

/**
 * An RF interface's state, and a reader's transactions by identifier.
 */
public interface FileListener extends BaseListener {
    void onStateChanged(ProximityTransport transport, NfcState state);

    void onDataRead(long identifier, IdentifierType type, ProximityTransport transport);

    void onDataWritten(long identifier, IdentifierType type, ProximityTransport transport);
}
