package bridgeapi;

import app.connection.ConnectionType;
import app.connection.InterfaceState;
import app.connection.ProtocolType;
import app.notify.Notifier;

/**
 * What the reader plugin reports to the SDK core: interface states, services enabled and
 * disabled, and (as a Notifier) what a reader does with a card file.
 */
public interface BridgeListener extends Notifier {
    void onStateChanged(ConnectionType connection, InterfaceState state);

    /** A service of the interface was enabled. */
    void onData(long serviceId, ProtocolType protocol, ConnectionType connection);

    /** A service of the interface was disabled. */
    void onEvent(long serviceId, ProtocolType protocol, ConnectionType connection);
}
