package lib;

import java.util.UUID;

/**
 * What the BLE library (ble2.BleLibrary) and the HCE library (app.nfc.hce.HceLib) report, each
 * event tagged with its source. A service is addressed by its id and AidMode.
 */
public interface ActiveInterface {
    void onStateChanged(LibSource source, LibState state);

    /** A reader starts a read of the service; the answer says whether it may. */
    boolean onSendRequest(LibSource source, long sessionId, AidMode mode, UUID transactionId);

    /** A reader sent data to the service. */
    void onReceiveWithData(LibSource source, long sessionId, AidMode mode, byte[] data, UUID transactionId);

    /** A reader read the service's data. */
    void onSendRequestWithData(LibSource source, long sessionId, AidMode mode, byte[] data, UUID transactionId);

    /** The service is enabled: readers can reach it. */
    void onServiceAdded(LibSource source, long sessionId, AidMode mode);

    /** The service is disabled. */
    void onServiceRemoved(LibSource source, long sessionId, AidMode mode);

    void onDisconnected(LibSource source, UUID transactionId);
}
