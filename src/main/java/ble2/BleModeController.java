package ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Build;

import ble.AttException;
import ble.BleAdapter;
import ble.BleException;
import ble.Peer;
import ble.PeerHolder;
import ble.BleCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs scanning in Master mode or advertising in Slave mode, and reports the outcome to the
 * manager as state changes.
 */
public final class BleModeController implements BleCallback {

    static {
        BleSingleton.getInstance(); //no need to care about this line.
    }

    private final ScanController scanner;
    private BleGattServer gattManager;      //The BLE GATT Server controls the data objects
    private BleAdapter adapterHelper; 		//The BLE Adapter abstraction
    private PeerHolder scanHelper; 		    //The BLE Peer holder abstraction
    private BleManager manager;             //The reference to the manager that created the mode controller
    private BleLibMode mode; 				//The BLE SM mode
    private BleLibPowerLevel powerLevel; 	//The BLE Advertisement power mode
    private int rssiThreshold;              //rssi threshold


    public BleModeController(BleManager manager_, PeerHolder peerHolder, BleAdapter adapter, BleGattServer server, BleLibMode modeInit, BleLibPowerLevel powerInit) {

        adapterHelper = adapter;
        // Default threshold is -70 dBm. Weaker devices are seen but not connected.
        rssiThreshold = -70;
        gattManager = server;
        manager = manager_;
        scanHelper = peerHolder;
        mode = modeInit;
        powerLevel = powerInit;

        // The scanner implementation is chosen once by API level: LollipopScanner from API 21 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new LollipopScanner(adapterHelper,this);
        } else {
            scanner = new LeScanner(adapterHelper,this);
        }
    }

    /*
     * Device discovery subroutines
     */
    private boolean startSlaveScan(ArrayList<UUID> uuids) throws BleException {

        boolean ok = false;
        try {
            // An UnsupportedOperationException from the scanner reaches the caller as a
            // BleException.
            ok = scanner.startAdvertisingWithData(uuids,powerLevel);
        } catch(UnsupportedOperationException u) {
            throw  new BleException(u);
        }
        return ok;
    }

    private boolean connectToDevice() {

        boolean ret = false;

        //get the attached peer
        Peer p = scanHelper.getPeer();

        if(!p.hasDevice()) {
            //we need a device
            return  ret;
        }

        if(!gattManager.hasEnabledService()) {
            //we need at least one enabled service
            return false;
        }

        //connect
        try {
            // A failed connect sends the manager to Disconnected, which processState turns into
            // Idle and a new scan.
            ret = gattManager.connect(p);
        } catch(AttException a_) {

            try {
                manager.setState(BleState.BleStateDisconnected);
            } catch(BleException b) {
                manager.forceState(BleState.BleStateErrorGeneral);
            }
            ret = false;
        }

        return ret;
    }

    private boolean startMasterScan(ArrayList<UUID> peripheral) throws BleException {

        // Success and failure are both reported through the manager, which runs processState
        // inside this call.
        boolean ok = scanner.startScanWithFilter(peripheral);

        if(ok == true) {
            manager.setState(BleState.BleStateScanning);
        } else {
            manager.setState(BleState.BleStateErrorGeneral);
        }

        return ok;
    }

    private void stopMasterScan() {

        //stop the scan
        scanner.stopScan();
    }

    private void stopSlaveAdvertising() {

        scanner.stopAdvertising();
    }

    /*
     * Tear down an existing connection and reset the gatt manager.
     */
    public void stopScan() throws AttException {

        try {
            Peer p = scanHelper.getPeer();

            if(p!=null && p.hasDevice()) {
                gattManager.disconnect();
            }
        } catch(Exception e) {
            throw new AttException(e);
        } finally {
            // reset runs even when the disconnect throws.
            gattManager.reset();
        }
    }

    public void setMode(BleLibMode mode_) {
        mode = mode_;
    }

    /*
     * The following subroutines are the call backs from the controller
     */
    @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        //on successful advertisement we inform the helper
        //now listening to connection requests
        try {
            manager.setState(BleState.BleStateAdvertising);
        } catch(BleException b) {
            manager.forceState(BleState.BleStateErrorGeneral);
        }
    }

    @Override public void onStartFailure(int errorCode) {

        //sorry, advertisement failed
        try {
            if(errorCode==1) {  //already started
                manager.setState(BleState.BleStateScanning);
            } else {
                manager.forceState(BleState.BleStateErrorGeneral);
            }
        } catch(BleException b) {
            manager.forceState(BleState.BleStateErrorGeneral);
        }
    }

    public boolean startScan(ArrayList<UUID> uuidServices) throws BleException {


        switch(mode) {

            case BleLibModeMaster: {
                // Any running scan is stopped first, so the new filter replaces it.
                stopMasterScan();
                return startMasterScan(uuidServices);
            }

            case BleLibModeSlave: {
                return startSlaveScan(uuidServices);
            }
        }

        // A mode other than Master or Slave starts nothing.
        return false;
    }

    @Override public void onStopped(int cause) {
        //causes 2, 3 and above 5 continue the advertisement, all other causes are errors
        if(cause != 3 && cause != 2 && cause <= 5) {
            manager.forceState(BleState.BleStateErrorGeneral);
            return;
        }

        try {
            manager.setState(BleState.BleStateAdvertising);
        } catch(BleException b) {
            manager.forceState(BleState.BleStateErrorGeneral);
        }
    }

    @Override public void onDeviceFound(BluetoothDevice mBluetoothDevice, int rssi, byte[] scanRecord) {

        if(!gattManager.hasEnabledService()) {
            return; //early return. The scan is halting anyway
        }

        try {
            BleState s = manager.getState();

            // Results that arrive while connecting are ignored, so only one connection attempt
            // runs at a time.
            if(s == BleState.BleStateConnecting) {
                //we already connecting
                return;
            }

        } catch(BleException b) {

        }

        // Example: with the default -70, a device at -75 dBm is skipped and the scan restarted,
        // while one at -65 dBm is connected.
        if(rssi < rssiThreshold) {
            //We consider the device, but we don't connect it
            scanner.startScan();                  //we need also to start again
            return;
        }

        //Stop the scan
        scanner.stopScan();

        //set the state to connecting
        try {
            // Connecting is set before the peer is stored and connected, so later scan results
            // stop at the check above.
            manager.setState(BleState.BleStateConnecting);
        } catch(BleException b) {

            //return on error
            return;
        }

        //Copy this to the PeerHolder Object. Record this information in a helper
        scanHelper.setDevice(mBluetoothDevice);

        //connect the device
        connectToDevice();
    }

    public void setRssiThreshold(int i) {
        rssiThreshold = i;
    }  //Set the RSSI thresshold

    public int getRssiThreshold() {
        return rssiThreshold;
    }  //Check the set RSSI threshold

    public void refresh() {
        stopActive();
    }

    //some callbacks for the BleManager
    public void setPowerLevel(BleLibPowerLevel powerLevel_) {
        powerLevel = powerLevel_;
    }

    /**
     * Only stops a Master scan; Slave advertising is left untouched.
     */
    public void restartIfMaster() {
        if(mode == BleLibMode.BleLibModeMaster ) {
            stopMasterScan();
        }
    }

    public void stopActive() {

        switch(mode) {

            case BleLibModeMaster: {
                stopMasterScan();
            }break;

            case BleLibModeSlave: {
                stopSlaveAdvertising();
            } break;
        }
    }
}
