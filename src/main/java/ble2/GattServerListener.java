/*
 * Callbacks through which BleGattServer reports service lifecycle steps, remote characteristic
 * reads and writes, and connection state changes.
 */
package ble2;

import java.util.UUID;

public interface GattServerListener {

    void onServiceRemoved(BleService aService);

    void onCharacteristicWritten(BleService aService, BleCharacteristic aCharacteristic, UUID serverUuid, int aOffset);

    /**
     * The return value decides whether a whole long read, starting at aOffset, is served.
     */
    boolean onCharacteristicReadAllowed(BleService aService, BleCharacteristic aCharacteristic, UUID serverUuid, int aOffset);

    void onCharacteristicReadDone(BleService aService, BleCharacteristic aCharacteristic, UUID serverUuid, int aOffset);

    void onServiceEnabled(BleService aService);

    void onConnectionStateChanged(BleConnectionState aConnectionState);

    void onServiceAdding(BleService aService);

}
