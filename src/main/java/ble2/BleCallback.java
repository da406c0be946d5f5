package ble2;

import java.util.UUID;

/*
 * The BLE callback class. Callback triggered by the library are handled here.
 */
public interface BleCallback {

    //This interface provides several callbacks to application
    void onServiceAdded(BleService service);
    /**
     * req_id is passed through from the GATT server unchanged.
     */
    void onCharacteristicRead(BleService service, BleCharacteristic characteristic,UUID readerId,int req_id);
    void onCharacteristicWrite(BleService service, BleCharacteristic characteristic,UUID readerId,int req_id);
    /**
     * The return value decides whether the read is allowed. Without a callback the manager answers
     * false.
     */
    boolean onCharacteristicAccess(BleService service, BleCharacteristic characteristic,UUID readerId,int req_id);
    void onServiceRemoved(BleService service);

    //when this call back is triggered, check the BleState before continue
    void onStateChanged(BleState state);                //Use this to react to BLE state changes

    //the mode was changed
    void onModeChanged(BleLibMode mode);
}
