/*
 * Adapts a BLE library and an NFC host-card-emulation library to the app's connection layer.
 * Library events arrive through the ActiveInterface methods. Their source, mode and state enums
 * are translated to ConnectionType, ProtocolType and InterfaceState. They are then forwarded
 * either to the InterfaceFacade (state, service added or removed) or to the LcTypes callback
 * (data, send requests and acknowledgements). Outbound calls pick the BLE or HCE library by
 * ConnectionType and mostly refuse while the matching ready flag is false. setCallbacks must run
 * before any library event, and initInterfaces (also run by activate) creates the libraries that
 * most other methods dereference without a null check.
 */
package app.bridge;

import android.content.Context;

import java.util.UUID;

import app.controller.ContextManager;
import app.controller.LcErrorException;
import app.nfc.hce.CoreException;
import app.nfc.hce.HceLib;
import ble2.BleLibException;
import ble2.BleLibMode;
import ble2.BleLibPowerLevel;
import ble2.BleLibStateException;
import ble2.BleLibrary;
import ble2.ServiceAlreadyExistsException;
import ble2.ServiceNotFoundException;
import ble2.ServiceWrongStateException;
import startup.InitException;
import app.connection.ConnectionType;
import sdk.plugin.PluginErrorCode;
import app.connection.InterfaceState;
import app.connection.ProtocolType;
import lib.ActiveInterface;
import lib.AidMode;
import lib.LibSource;
import lib.LibState;

public class BleNfcInterface implements ActiveInterface {
    private Context context;
    private InterfaceFacade facade;
    private LcTypes callback;
    /**
     * Written only by initInterfaces, where it holds the result of starting BLE in peripheral
     * mode. It gates the BLE branches of activate, enableService, disableService, removeService
     * and isReady.
     */
    private boolean bleReady = false;
    /**
     * Becomes true once the HCE library has initialized and been deactivated without an exception;
     * it gates the HCE branches.
     */
    private boolean nfcReady = false;
    private BleLibrary bleLib;
    private HceLib nfcLib;

    public BleNfcInterface(Context context) {
        this.context = context;
    }

    /**
     * Any other mode yields Unknown; a null mode throws NullPointerException from the enum switch.
     */
    private ProtocolType mapIdMode(AidMode mode) {
        switch (mode) {
            case ProjectIdMode:
                return ProtocolType.ProjectIdMode;
            case MobileAppIdMode:
                return ProtocolType.MobileAppIdMode;
        }

        return ProtocolType.Unknown;
    }

    private ConnectionType mapSourceType(LibSource source) {
        switch (source) {
            case LibSourceBle:
                return ConnectionType.BLE;
            case LibSourceHce:
                return ConnectionType.HCE;
        }

        return ConnectionType.UNKNOWN;
    }

    private InterfaceState mapInterfaceState(LibState state) {
        switch (state) {
            case LibStateUnknown:
                return InterfaceState.InterfaceStateUnknown;
            case LibStateInitDone:
                return InterfaceState.InterfaceStateInitDone;
            case LibStateDisabled:
                return InterfaceState.InterfaceStateDisabled;
            case LibStateEnabled:
                return InterfaceState.InterfaceStateEnabled;
            case LibStateConnected:
                return InterfaceState.InterfaceStateConnected;
            case LibStateDisconnected:
                return InterfaceState.InterfaceStateDisconnected;
            case LibStateErrorNotSupported:
                return InterfaceState.InterfaceStateErrorNotSupported;
            case LibStateErrorNotActivated:
                return InterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorGeneral:
                return InterfaceState.InterfaceStateErrorGeneral;
        }

        return InterfaceState.InterfaceStateUnknown;
    }

    /**
     * Unlike mapIdMode, an unrecognised type falls back to MobileAppIdMode, so outbound library
     * calls always receive a concrete mode.
     */
    private AidMode mapIdModeToLib(ProtocolType type) {
        switch (type) {
            case ProjectIdMode:
                return AidMode.ProjectIdMode;
            case MobileAppIdMode:
                return AidMode.MobileAppIdMode;
        }
        return AidMode.MobileAppIdMode;
    }

    // ActiveInterface callbacks
    @Override
    public boolean onSendRequest(LibSource source, long sessionId, AidMode mode, UUID chr) {
        ConnectionType type = mapSourceType(source);
        ProtocolType protoType = mapIdMode(mode);
        // The callback's answer is returned to the library unchanged.
        return callback.onSendRequest(sessionId, protoType, type, chr);
    }

    @Override
    public void onStateChanged(LibSource source, LibState state) {
        ConnectionType type = mapSourceType(source);
        InterfaceState iState = mapInterfaceState(state);

        // Both fields must have been set through setCallbacks first, or these forwarding calls
        // throw NullPointerException.
        facade.notifyState(type, iState);
    }

    @Override
    public void onReceiveWithData(LibSource source, long sessionId, AidMode mode, byte[] data, UUID chr) {
        ConnectionType type = mapSourceType(source);
        ProtocolType protoType = mapIdMode(mode);
        callback.onReceiveWithData(sessionId, protoType, type, chr, data);
    }

    @Override
    public void onServiceAdded(LibSource source, long sessionId, AidMode mode) {
        ConnectionType type = mapSourceType(source);
        ProtocolType protoType = mapIdMode(mode);

        // A service-added event reaches the listener through the facade as onData.
        facade.notifyData(sessionId, protoType, type);
    }

    @Override
    public void onSendRequestWithData(LibSource source, long sessionId, AidMode mode, byte[] data, UUID chr) {
        ConnectionType type = mapSourceType(source);
        ProtocolType protoType = mapIdMode(mode);

        callback.onSendRequestWithData(sessionId, protoType, type, chr, data);
    }

    @Override
    public void onServiceRemoved(LibSource source, long sessionId, AidMode mode) {
        ConnectionType type = mapSourceType(source);
        ProtocolType protoType = mapIdMode(mode);

        // A service-removed event reaches the listener through the facade as onEvent.
        facade.notifyEvent(sessionId, protoType, type);
    }

    @Override
    public void onDisconnected(LibSource source, UUID chr) {
        ConnectionType type = mapSourceType(source);

        // A disconnect is passed to the callback as an acknowledgement for the characteristic,
        // without a session id or mode.
        callback.onAck(type, chr);
    }

    public String getRoleName() {
        // The mode is read from the current library on each call, so after selectRole the name
        // follows the newly started role. Modes other than slave and master give "Unknown".
        BleLibMode mode = bleLib.getMode();
        String role = "Unknown";

        switch (mode) {
            case BleLibModeSlave:
                role = "peripheral";
                break;
            case BleLibModeMaster:
                role = "central";
                break;
        }

        return role;
    }

    /**
     * Only the facade and the LcTypes callback are stored; the ContextManager argument is not
     * kept.
     */
    public void setCallbacks(InterfaceFacade facade, LcTypes lc, ContextManager ctx) {
        this.facade = facade;
        this.callback = lc;
    }

    public void sendData(ConnectionType conn, long id, ProtocolType protoType, UUID chr, byte[] data) {
        AidMode mode = mapIdModeToLib(protoType);
        // falls back to the callback when the interface is not ready or sending fails
        boolean inDepth = true;

        switch (conn) {
            case BLE: {
                boolean bleDown = !bleReady;
                try {
                    bleLib.setData(id, mode, data, 0);
                    inDepth = bleDown;
                } catch (BleLibException e) {
                }
                break;
            }

            case HCE:
                // For HCE the flag comes from nfcReady alone, before sending, so the send result
                // never changes it.
                inDepth = !nfcReady;
                nfcLib.sendData(id, mode, data);
                break;
        }

        if (inDepth) {
            callback.onSendRequestWithData(id, protoType, conn, chr, data);
        }

    }

    /**
     * Passes the value to the BLE library's setRssi and reports true if no exception occurs. Any
     * exception, including one from a library not yet created, yields false.
     */
    public boolean requestMtu(int value) {
        boolean result = false;

        try {
            bleLib.setRssi(value);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    public boolean activate(long id, ProtocolType protoType, ConnectionType conn) throws LcErrorException {
        AidMode mode = mapIdModeToLib(protoType);

        try {
            // Running initInterfaces first lets activate create the libraries on first use.
            // Because only a library whose flag is false is rebuilt, later activations reuse
            // started ones.
            initInterfaces();
        } catch (InitException ex) {
            throw new LcErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
        }

        switch (conn) {
            case BLE:
                if (!bleReady) {
                    throw new LcErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    return bleLib.addService(id, mode);
                } catch (ServiceAlreadyExistsException ex) {
                    return true;
                } catch (BleLibException e) {
                }
                break;

            case HCE:
                if (!nfcReady) {
                    throw new LcErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init NFC-HCE interface");
                }
                try {
                    return nfcLib.addService(id, mode);
                } catch (CoreException e) {
                }
                break;
        }

        return false;
    }

    /**
     * Only the exact, case-sensitive names pass; a null role throws NullPointerException. A valid
     * role releases the current BLE library and starts a fresh one in the matching mode. bleReady
     * is not updated here, so it still reflects the last initInterfaces.
     */
    public boolean selectRole(String role) {
        if (!role.equals("peripheral") && !role.equals("central")) {
            return false;
        }

        try {
            bleLib.release();

            bleLib = new BleLibrary(context);
            bleLib.setListener(this);

            if (role.equals("peripheral")) {
                return bleLib.start(BleLibMode.BleLibModeSlave);
            } else if (role.equals("central")) {
                return bleLib.start(BleLibMode.BleLibModeMaster);
            } else {
                return false;
            }

        } catch (BleLibException e) {
            return false;
        }
    }

    public boolean isReady(ConnectionType conn) {
        boolean result = false;

        switch (conn) {
            case BLE:
                // The flag is tested first, so a library that was never created is not
                // dereferenced while its flag is false.
                result = (bleReady) && bleLib.isReady();
                break;
            case HCE:
                result = (nfcReady) && nfcLib.isReady();
                break;
        }

        return result;
    }

    public boolean disableService(long id, ProtocolType protoType, ConnectionType conn) {
        AidMode mode = mapIdModeToLib(protoType);

        switch (conn) {
            case BLE:
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleLib.stopService(id, mode);
                } catch (ServiceNotFoundException ex) {
                    return true;
                } catch (BleLibException e) {
                    return false;
                }

            case HCE:
                if (!nfcReady) {
                    return false;
                }
                try {
                    return nfcLib.disableService(id, mode);
                } catch (CoreException e) {
                    return false;
                }
        }

        return false;
    }

    public boolean setPowerLevel(String level) {
        boolean result = false;
        boolean pass = false;
        // Names match ignoring case, and "high" keeps this default. Example: "Low" maps to
        // BleLibPowerLevelLow and the library's answer is returned. Null or "max" returns false
        // without touching the library.
        BleLibPowerLevel levelVal = BleLibPowerLevel.BleLibPowerLevelHigh;

        if (level != null) {
            if (level.equalsIgnoreCase("high")) {
                pass = true;
            } else {
                if (level.equalsIgnoreCase("medium")) {
                    pass = true;
                    levelVal = BleLibPowerLevel.BleLibPowerLevelMedium;
                } else if (level.equalsIgnoreCase("low")) {
                    pass = true;
                    levelVal = BleLibPowerLevel.BleLibPowerLevelLow;
                } else if (level.equalsIgnoreCase("ultralow")) {
                    pass = true;
                    levelVal = BleLibPowerLevel.BleLibPowerLevelUltraLow;
                }
            }

            if (pass) {
                result = bleLib.setPowerLevel(levelVal);
            }
        }

        return result;
    }

    public int getState() {
        // Throws NullPointerException if initInterfaces has not yet created the BLE library.
        return bleLib.getRssi();
    }

    public boolean enableService(long id, ProtocolType protoType, ConnectionType conn) throws LcErrorException {
        AidMode mode = mapIdModeToLib(protoType);

        switch (conn) {
            case BLE:
                if (!bleReady) {
                    return false;
                }

                try {
                    return bleLib.hasService(id, mode);
                } catch (ServiceWrongStateException ex) {
                    // A wrong-state service is reported as success rather than failure.
                    return true;
                } catch (BleLibException ex) {
                    return false;
                } catch (BleLibStateException ex) {
                    throw new NullPointerException();
                }

            case HCE:
                if (!nfcReady) {
                    return false;
                }
                try {
                    return nfcLib.enableService(id, mode);
                } catch (CoreException e) {
                    return false;
                }
        }

        return false;
    }

    /**
     * Each library is rebuilt only while its ready flag is false. The two blocks are independent,
     * so a BLE failure leaves nfcReady untouched and vice versa. Exceptions are absorbed into the
     * flags rather than propagated.
     */
    public void initInterfaces() throws InitException {

        try {
            if (!bleReady) {
                if (bleLib != null) {
                    try {
                        // A previous library whose start left bleReady false is released before
                        // being replaced.
                        bleLib.release();
                    } catch (BleLibException e) {
                        // A library whose start failed before it had a core holds nothing.
                    }
                }
                bleLib = new BleLibrary(context);
                bleLib.setListener(this);
                // BLE always starts in peripheral (slave) mode here, and the start result becomes
                // the ready flag.
                bleReady = bleLib.start(BleLibMode.BleLibModeSlave);
            }
        } catch (Exception ex) {
            bleReady = false;
        }

        try {
            if (!nfcReady) {
                nfcLib = new HceLib(context);
                nfcLib.setListener(this);
                nfcLib.initialize();
                // The flag is set before deactivate, so an exception from deactivate turns it back
                // to false through the catch below.
                nfcReady = true;

                // turn it off
                if (nfcLib != null) {
                    nfcLib.deactivate();
                }
            }
        } catch (Exception ex) {
            nfcReady = false;
        }

    }

    public boolean removeService(long id, ProtocolType protoType, ConnectionType conn) {
        AidMode mode = mapIdModeToLib(protoType);

        switch (conn) {
            case BLE:
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleLib.removeService(id, mode);
                } catch (ServiceWrongStateException ex) {
                    // Both a wrong-state and a not-found service count as removed, so removing
                    // twice reports success.
                    return true;
                } catch (ServiceNotFoundException ex) {
                    return true;
                } catch (BleLibException e) {
                    return false;
                }

            case HCE:
                if (!nfcReady) {
                    return false;
                }
                try {
                    return nfcLib.removeService(id, mode);
                } catch (CoreException e) {
                    return false;
                }
        }

        return false;
    }

    /**
     * Each step swallows its own exceptions, so the HCE deactivation runs even if the BLE reset
     * fails. Neither ready flag is cleared, so a later initInterfaces does not rebuild these
     * libraries.
     */
    public void releaseInterfaces() {
        try {
            if (bleLib != null) {
                bleLib.reset();
            }
        } catch (Exception ex) {
        }

        try {
            if (nfcLib != null) {
                nfcLib.deactivate();
            }
        } catch (Exception ex) {
        }
    }

}
