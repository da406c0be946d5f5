package ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ble.AttException;
import ble.BleAdapter;
import ble.BleConnectionException;
import ble.BleException;
import ble.BleGattException;
import ble.BleServiceException;
import ble.BleTimeoutException;
import ble.BleUtils;
import ble.PeerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * The main class to control the BLE library. This class starts the scanning/advertisement and handles the state machine.
 */
final class BleManager implements GattServerListener {

    static {
        BleSingleton.getInstance(); //no need to care about this line.
    }

    private Context context; 				                            //generale application context. Needed to get access to the android system stuff
    private BluetoothManager bluetoothManager;                          //The Bluetooth manager used to identify Bluetooth devices
    private BleAdapter adapterHelper; 				                    //The BLE Adapter abstraction
    private BleGattServer gattManager; 				                    //The BLE GATT Server controls the data objects
    private PeerHolder scanHelper; 					                    //The BLE Peer holder abstraction
    private BleState state; 						                    //The BLE SMs state
    private BleLibMode mode; 						                    //The BLE SM mode
    private BleLibPowerLevel powerLevel; 				                //The BLE Advertisement power mode
    private BleCallback callback;                                       //The BLE library callback interface
    private ArrayList<UUID> scanUuids;                                  //The Service UUID for scanning/advertising.
    private boolean hasFeature;                                         //True if the platform supports Bluetooth Low Energy
    private BleAdapterState adapterState;                               //The BLE Adapter state us internally saved
    private BleLibMode pendingMode;                                     //The pending Mode after an Adapter cycle is needed
    private BleModeController modeController;                            //The abstract Bluetooth controller implementation (Scan or advertise)


    /*
     * This broadcast receiver is informed if the Android system Bluetooth state changes. The manager will be reset
     * and reinitialized on state change.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Acts only on ACTION_STATE_CHANGED. Repeated broadcasts for the same adapter state do
        // nothing, because adapterStateChanged compares against the last stored state. A
        // BleException from processState drives the machine to ErrorGeneral.
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean changed = false;
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // adapterStateChanged both compares and stores the adapter state, so a
                        // second call for the same event returns false.
                        changed = adapterStateChanged();
                        if (changed) {
                            try {
                                processState();
                            } catch (BleException e_) {
                                forceState(BleState.BleStateErrorGeneral);
                            }
                        }
                    }
                }
            }
        }
    };

    /*
     * Create and initialize a BLE SM. The will be started immediately.
     */
    public BleManager(Context c, BleCallback callback_) throws BleException {

        // Throws BleException when the context, the Bluetooth system service or the callback is
        // missing. The machine starts in WaitForRadio and only moves when the adapter state
        // changes.
        context = c;    //we need this later

        // Checked before any system service lookup or receiver registration, so a null context
        // fails before either happens.
        if(context == null) {
            //panic
            throw new BleException("Context not valid");
        }

        //this array is needed for scanning and advertising
        scanUuids = new ArrayList<>(1);

        //The manger used by many components later on
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        //we need this specific service.
        if(bluetoothManager==null) {
            throw new BleException("No Bluetooth Support found");
        }

        //Create the adapter (bluetooth radio) helper
        adapterHelper = new BleAdapter(bluetoothManager);

        //create the peer holder
        scanHelper = new PeerHolder();

        //The gatt manager takes over the work of the Gatt Server and its related active objects
        gattManager = new BleGattServer(context, bluetoothManager,adapterHelper,scanHelper,this);

        //register for adapter state changes
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        //set the callback
        callback = callback_;

        if(callback == null) {
            //panic
            context.unregisterReceiver(stateReceiver);
            throw new BleException("Callback Object is not valid");
        }

        //active libarry preferences
        mode = BleLibMode.BleLibModeMaster;
        // mode and powerLevel must be set before the mode controller is built, because it takes
        // both at construction.
        powerLevel = BleLibPowerLevel.BleLibPowerLevelHigh;  //use the highest power level

        //set the initial state. We are waiting for the radio.
        state = BleState.BleStateWaitForRadio;

        // Starts as Unknown, so the first adapterStateChanged call counts as a change for any
        // state the adapter reports other than Unknown.
        adapterState = BleAdapterState.BleAdapterStateUnknown;

        //The device has a bluetooth radio at all
        hasFeature = adapterHelper.hasBleFeature(context);

        //The mode controller knows scanner and advertiser
        modeController = new BleModeController(this,scanHelper,adapterHelper,gattManager, mode,powerLevel);
    }

    /*
     * The following subroutines are used to handle the Bluetooth radio state and to put the controller to the safe state
     */

    //handle adapter state changes.
    private boolean adapterStateChanged() {

        // Returns true only when the adapter state differs from the stored one. It then stores the
        // new state and derives the manager state from it.
        boolean ret = false;

        BleAdapterState s;
        s = adapterHelper.getState();

        if(s != adapterState) {
            adapterState = s;
            ret = true;
        } else {
            ret = false;
            return ret;
        }

        // Runs after the new adapter state is stored, so the change is still recorded and true is
        // returned. The manager state becomes ErrorNotSupported.
        if(isSupported() == false) {
            state = BleState.BleStateErrorNotSupported;
            return ret;
        }

        switch(s) {

            case BleAdapterStateOff: {
                // An Off without a preceding TurningOff is treated as forced. processState then
                // closes the server and ends in ErrorNotActivated.
                if(state != BleState.BleStateTurningOff) {
                    //radio off
                    state = BleState.BleStateTurningOffForced;
                } else if(state==BleState.BleStateTurningOffForced) {

                } else {
                    state = BleState.BleStateErrorNotActivated;
                }
            }break;

            case BleAdapterStateOn: {             //Adapter on
                // A mode requested through setMode is applied only here, once the adapter is On
                // and the mode passes isModeSupported. The controller, the GATT server and the
                // callback are updated in that order.
                if((pendingMode != null) && (mode != pendingMode) && (isModeSupported(pendingMode))) {
                    mode =  pendingMode;
                    modeController.setMode(mode);
                    gattManager.setMode(mode);
                    if(callback!=null) {
                        callback.onModeChanged(mode);
                    }
                }
                // Set even when the pending mode was refused, so the previous mode stays active.
                state = BleState.BleStateBleAdapterReady;
            }break;

            case BleAdapterStateTurningOff: {       //adapter is turning off
                state = BleState.BleStateTurningOff;
            }break;

            case BleAdapterStateTurningOn: {     //adapter is turning on
                state = BleState.BleStateWaitForRadio;
            }break;
        }

        return ret;
    }

    //check if the mode can be used on this device
    private boolean isModeSupported(BleLibMode newMode) {

        // Every mode is refused while the radio is off or BLE is unsupported. Master needs nothing
        // more.
        if(isAdapterOn() == false) {
            return false;
        }

        if(isSupported() == false) {
            return false;
        }

        switch(newMode) {
            case BleLibModeMaster: {
                return true;
            }

            case BleLibModeSlave: {
                // Slave mode advertises, which needs API 21 (Lollipop) and adapter support for
                // multiple advertisement.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    return false;
                }

                if(!adapterHelper.isMultipleAdvertisingSupported()) {
                    return false;
                }

                return true;
            }
            default: {
                return false;
            }
        }
    }

    //disable the state machine if no service is enabled anymore
    private void handleRadioOff() throws BleException {
        // Only when no enabled service is left does the machine move to Disabled, which stops
        // scanning or advertising.
        if(!gattManager.hasEnabledService()) {
            state = BleState.BleStateDisabled;
            processState();
        }
    }

    /**
     * Pending services are finished first, so a service enabled just now counts toward starting
     * the scan.
     */
    private void restartScan() throws BleException {

        //finish enabling the pending services and start the scanner if a service is available
        gattManager.finishEnablingServices();

        if(gattManager.hasEnabledService()) { //if we have a service to publish
            modeController.startScan(scanUuids);                 //start scanning
        }
    }

    private void processState() throws BleException {

        // Unknown means no transition: only cases that set futureState move the machine on.
        BleState futureState = BleState.BleStateUnknown;

        try{
            // States without a case do no work here, but they still reach the callback and, if
            // Idle, may start the scan.
            switch(state) {

                case BleStateBleAdapterReady: {
                    // Each call advances one step: Ready to InitDone. Another processState call is
                    // needed to reach Idle.
                    gattManager.openServer();
                    futureState = BleState.BleStateInitDone;
                }break;

                case BleStateInitDone: {            //init is done. The BLE layer is readY
                    futureState = BleState.BleStateIdle;
                }break;

                case BleStateDisabled: {            //the BLE layer is turned off
                    //The recipe, what to do now
                    modeController.stopActive();              //stop scanning
                }break;

                // In Master mode the scan is stopped. Slave advertising keeps running.
                case BleStateConnected: {           //a device has been connected to the control.
                    //The recipe, what to do now

                    //If master, stop scanning
                    modeController.restartIfMaster();

                    //clear the cache of any remote devices
                    gattManager.clearCache();
                }break;

                case BleStateTurningOff: {          //the adapter is gracefully turning off
                    try {
                        gattManager.disableServicesOnAdapterOff();
                        modeController.refresh();
                        modeController.stopScan();
                    } finally {
                        gattManager.closeServer();
                    }
                }break;

                // An AttException during teardown is dropped, and the server is closed in any
                // case. The state is set directly to ErrorNotActivated, so futureState stays
                // Unknown.
                case BleStateTurningOffForced: {    //the adapter is brutally turning off
                    try {
                        gattManager.disableServicesOnAdapterOff();
                        modeController.refresh();
                    } catch(AttException a_ ){
                    } finally {
                        gattManager.closeServer();
                    }
                    state = BleState.BleStateErrorNotActivated;
                }break;

                // The teardown order is: disable services, stop scan or advertising, drop the
                // connection, close the server. closeServer runs again in finally so it also
                // happens after an AttException, which means it is called twice on success.
                case BleStateReset: {               //a administrative reset
                    //The recipe, what to do now
                    try {
                        gattManager.disableEnabledServices();
                        modeController.refresh();
                        modeController.stopScan();
                        gattManager.closeServer();
                    } catch(AttException a_) {

                    } finally {
                        //always close the server
                        gattManager.closeServer();
                    }
                    // After a reset the machine waits for the radio again.
                    futureState = BleState.BleStateWaitForRadio;
                }break;
            }

            if(futureState != BleState.BleStateUnknown) {
                state = futureState;
            }

            // The callback sees Disconnected before it becomes Idle, so every disconnect is
            // reported.
            if(callback!=null) {
                callback.onStateChanged(state);
            }

            if(state == BleState.BleStateDisconnected) {
                state = BleState.BleStateIdle;
            }

            // Idle restarts the scan only while at least one service is enabled. In Master mode
            // this calls back into setState(Scanning), which runs processState again inside this
            // call.
            if(state == BleState.BleStateIdle) {
                if(isReady()) {
                    modeController.startScan(scanUuids);
                }
            }
        } catch(AttException e) {
            // All failures, including unchecked ones, reach the caller wrapped in a BleException.
            throw new BleException(e);
        } catch(BleConnectionException b2) {
            throw new BleException(b2);
        } catch(BleGattException b) {
            throw new BleException(b);
        } catch(Exception e_) {
            throw new BleException(e_);
        }
    }

    /*
     * Simple functionality to get configuration data
     */
    public BleLibMode getMode() {
        return mode;
    }                   //Query the current mode

    public UUID getServiceUuid() {
        //get the connected service UUID
        return gattManager.getServerUuid();
    }

    public void setMode(BleLibMode m) throws BleException {
        // The mode is only stored here. It takes effect in adapterStateChanged once the adapter
        // state changes to On. If the adapter state is unchanged, nothing else happens.
        pendingMode = m;
        //The SM is changing the mode when the adapter is cycled
        boolean ok = adapterStateChanged();
        if(ok) {
            processState();
        }
    }                           //Set the active mode. If possible it can be changed during runtime.

    public int getRssiThreshold() {
        return modeController.getRssiThreshold();
    }                 //Check the set RSSI threshold

    public List<BleService> getServices() { return gattManager.getServices(); }                     //Get a list of all services. Change the array with care.

    protected BleState getState() throws BleException {
        //get the current state
        return state;
    }  					//get the current state. Library private method. Not visible to the app. The state is supplied by an callback

    public boolean isAdapterOn() {
        //check the radio state
        BleAdapterState ret;
        ret = adapterHelper.getState();
        return (ret == BleAdapterState.BleAdapterStateOn)?true:false;
    }          //true if the Bluetooth radio is on

    public boolean isReady() {
        return gattManager.hasEnabledService();
    }                                  //ready if we have an enabled service

    public boolean isSupported() {                                      //true if the platform supports Bluetooth Low Energy

        // Emulators count as supported whatever hasFeature says.
        if(BleUtils.isEmulator()) {
            return true;
        }

        return hasFeature;
    }

    /*
     * Set active the configuration data. May in part require a hard reset.
     */
    public void setScanUuid(UUID uuid) throws BleException {

        if(uuid == null) {
            throw new BleException("Scanning or Adv data must not be null");
        }

        //add this to the scan array
        scanUuids.clear();
        // Only one scan UUID is kept; each call replaces the previous one.
        scanUuids.add(uuid);
    }                //Sets the communication Service UUID

    public void setRssiThreshold(int i) {

        //set the RSSI threshold. Too low values don't allow any connections.
        modeController.setRssiThreshold(i);
    }                 //Set the RSSI thresshold

    public void addService(UUID uuid, ArrayList<BleCharacteristic> characteristics, UUID serviceID) throws BleTimeoutException, BleServiceException {

        //Add a service to this server. The gatt manager distributes the service to the services list and to the server list
        BleService s = new BleService(uuid,characteristics,serviceID);
        gattManager.addService(s);
    }

    public void removeService(UUID uuid) throws BleException {

        //forward the method. May require some work
        gattManager.removeService(uuid);
    }

    public void clearServices() throws BleException {
        //forward to the gatt manager
        gattManager.finishEnablingServices();
    }

    public void setPowerLevel(BleLibPowerLevel powerLevel2) {

        modeController.setPowerLevel(powerLevel2);
    }                  //Set the Power level for advertisement.

    /**
     * Runs the Reset sequence synchronously and then unregisters the receiver. After that, adapter
     * broadcasts no longer reach this manager.
     */
    public void shutdown() throws BleException {
        //set to reset state
        state = BleState.BleStateReset;

        //call the state machine
        try {
            processState();
        } finally {
            //release the broadcast receiver
            context.unregisterReceiver(stateReceiver);
        }
    }

    public void refresh() {
        //stop all active stuff
        gattManager.stopAllServices();
    }

    /*
     * The following methods are called from the Gatt Manager and its related components. Those callbacks inform us on system state changes
     */
    @Override
    public void onCharacteristicWritten(BleService service, BleCharacteristic characteristic,UUID writerId, int req_id) {
        //forward the callback
        if(callback!=null) {
            callback.onCharacteristicWrite(service, characteristic,writerId,req_id);
        }
    }

    @Override
    public boolean onCharacteristicReadAllowed(BleService service, BleCharacteristic characteristic,UUID readerId, int req_id) {

        //forward the callback
        if(callback!=null) {
            // Without a callback, every read is refused.
            return  callback.onCharacteristicAccess(service,characteristic,readerId,req_id);
        } else {
            return false;
        }
    }

    @Override
    public void onCharacteristicReadDone(BleService service, BleCharacteristic characteristic,UUID readerId, int req_id) {

        //forward the callback
        if(callback!=null) {
            callback.onCharacteristicRead(service,characteristic,readerId,req_id);
        }
    }

    @Override
    public void onServiceAdding(BleService service) {

        // Any failure to restart the scan drives the machine to ErrorGeneral.
        try {
            restartScan();
        } catch(BleException b) {
            forceState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceEnabled(BleService service) {

        //forward the callback
        if(callback!=null) {
            callback.onServiceAdded(service);
        }

        //maybe the service was the last one. Handle it.
        handleLastService();
    }

    @Override
    public void onServiceRemoved(BleService service) {

        //forward the callback
        if(callback!=null) {
            callback.onServiceRemoved(service);
        }

        //the last service gone disables the state machine
        handleLastService();
    }

    private void handleLastService() {
        // During a reset the reset sequence owns the state, so handleRadioOff must not switch it
        // to Disabled.
        if(state == BleState.BleStateReset) {
            return;
        }

        try {
            handleRadioOff();
        } catch(BleException b) {
            forceState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onConnectionStateChanged(BleConnectionState connectionStateConnected) {

        // Connecting has no case here, so the current state is processed again unchanged.
        switch(connectionStateConnected) {
            case BleConnectionStateConnected: {
                state = BleState.BleStateConnected;
                break;
            }

            case BleConnectionStateDisconnected: {
                state = BleState.BleStateDisconnected;
                break;
            }
        }

        try {
            processState();
        } catch(BleException e_) {
            forceState(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * All regular transitions pass through processState. This may re-enter here, for example Idle
     * starting a Master scan sets Scanning.
     */
    protected void setState(BleState state) throws BleException {

        this.state = state;
        processState();
    }  //select the next state

    /**
     * Used on error paths. It works like setState, but a BleException from processState is
     * dropped, so callback threads never see it.
     */
    protected void forceState(BleState newState) {

        //set the state without state machine. Called on bad stuff
        state = newState;

        try {
            processState();
        } catch(BleException e_) {

        }
    }


    //enable the service with the given UUID
    public boolean readValue(UUID peer) throws BleException, BleLibStateException {

        return gattManager.enableService(peer);
    }

    //disable the service with the given UUID
    public boolean connectService(UUID peer) throws BleException {

        return gattManager.disableService(peer);
    }

    //write a value to a characteristic of a service
    public boolean writeCharacteristic(UUID peer, UUID characteristic, byte[] value, int requestId) throws BleException {

        return gattManager.writeCharacteristic(peer, characteristic, value, requestId);
    }
}
