package ble2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.BleException;
import ble.BleServiceException;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

/**
 * Wraps one primary GATT service. Its characteristics are rebuilt from the given BleCharacteristic
 * objects each time the service is created.
 */
final class BleService
{

    static {
        BleSingleton.getInstance(); //no need to care about this line.
    }
    
    private BluetoothGattService gattService;                           //BluetoothGattService represents a bluetooth gatt service
    private BleServiceState state;                                      //The current state of the BLE Service processes.
    private ArrayList<BleCharacteristic>characteristics = new ArrayList<>(10);    //a list with all characteristics related to the service

    /**
     * The caller's list is copied, so later changes to that list do not affect this service.
     */
    public BleService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics2, UUID destination) throws BleServiceException {

        //initially fill the characteristics array. We need this later.
        characteristics.addAll(characteristics2);

        // Must be Init before createService runs, because createService refuses while the state is
        // Enabled.
        state = BleServiceState.ServiceStateInit;

        //Create the service to the gatt instance

        //map the characteristic array
        boolean ret = createService(serviceUuid);

        if(ret==false) {
            //we give it up here.
            throw new BleServiceException("Error while create the Bluetooth Service");
        }
    }

    /**
     * Returns the internal list itself. Changes to it reach the GATT service only on the next
     * recreate.
     */
    final public ArrayList<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public void init(UUID destination) {
        //we do entirely nothing right now
    }

    public void setState(BleServiceState state_) {
        //apply a new state
        state= state_;
    }

    /*
     * Create a service. Characteristic structures are transformed to BluetoothGattCharacteristics through this method
     */
    private boolean createService(UUID serviceUuid) {
        //refuse a service recreation when the service is already enabled. The service must be disabled and then recreated.
        if(state == BleServiceState.ServiceStateEnabled) {
            // recreate on an enabled service returns false; the service has to leave Enabled
            // first.
            return false;
        }

        //map the characteristic array
        gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //translate this array into the gatt characteristics of the service
        for(BleCharacteristic c :characteristics) {
            // A new GATT characteristic is built with the same UUID, properties and permissions.
            // Values and descriptors of the source are not copied here.
            BluetoothGattCharacteristic gatt = c.getGattCharacteristic();

            //create the GATT characteristics. The identifier is copied to the gatt characteristic
            //the gatt characteristic needs some configuration information. Copy them too.
            BluetoothGattCharacteristic gattChar = new BluetoothGattCharacteristic(gatt.getUuid(), gatt.getProperties(), gatt.getPermissions());
            gattService.addCharacteristic(gattChar);
        }

        //ok
        return true;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }

    @Override
    final public int hashCode() {
        return Objects.hashCode(getUuid2());
    }

    @Override
    final public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(!(o instanceof BleService)) {
            return false;
        }

        BleService cmp = (BleService)o;

        return Objects.equals(cmp.getUuid2(), this.getUuid2());
    }

    public final UUID getUuid2() {
        //get the UUID of the bluetooth service this class is mapping to
        return gattService.getUuid();
    }

    @Override
    public String toString() {

        String ret = "Bluetooth Service with UUID";
        ret += getUuid2();

        return ret;
    }

    public boolean recreate(UUID serviceUuid) throws BleException {
        //rebuild a service
        return createService(serviceUuid);
    }

    //get the current state
    public BleServiceState getState() {
        return state;
    }
}
