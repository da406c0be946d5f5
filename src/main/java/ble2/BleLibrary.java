/*
 * Bridges an application listener and a BleManager core. Each public operation turns a numeric id
 * plus an AidMode into a service UUID with buildUuid and delegates to the core. Core callbacks
 * come back through this BleCallback, where the id and mode are recovered from the UUID and
 * forwarded to the listener. start must run first: it builds the core and requests a mode.
 * Operations do nothing while enabled is false. When the core reports the requested mode,
 * onModeChanged records it and rebuilds every service UUID under it.
 */
package ble2;

import android.content.Context;
import android.os.Build;

import ble.BleCharacteristicException;
import ble.BleConnectionException;
import ble.BleException;
import ble.BleGattException;
import ble.BleTimeoutException;
import ble.BleUtils;
import lib.ActiveInterface;
import lib.AidMode;
import lib.LibSource;
import lib.LibState;

import java.util.ArrayList;
import java.util.UUID;

public final class BleLibrary implements BleCallback {
    private final Context context;

    /**
     * Stays null until setListener receives a non-null listener; every forwarding path checks it
     * first.
     */
    private ActiveInterface listener;
    private BleManager core;
    private BleLibMode mode;
    /**
     * Set by start; onModeChanged ignores any mode the core reports that differs from it.
     */
    private BleLibMode requestedMode;
    /**
     * True only after start has built the core without a BleException; addService, setData and the
     * service queries check it.
     */
    private boolean enabled;

    private final UUID writeCharacteristicUuid;
    private final UUID readCharacteristicUuid;

    private UUID projectServiceUuid;
    private UUID mobileServiceUuid;

    static {
        BleSingleton.getInstance();
    }

    private static final LibSource libSource = LibSource.LibSourceBle;
    /**
     * buildUuid joins these with dashes. The mode segment is the master or slave prefix followed
     * by the project or mobile suffix, so master with mobile gives 1110.
     */
    private String uuidClassSegment = "0001";
    private String uuidMasterSegment = "11";
    private String uuidSlaveSegment = "10";
    private String uuidProjectSegment = "00";
    private String uuidMobileSegment = "10";
    private String uuidTimeSegment = "8000";
    private String uuidNodeSegment = "E83935499F35";

    /**
     * Records whether LibStateEnabled was reported, so enabled and disabled are each notified once
     * per transition.
     */
    private boolean started;

    public BleLibrary(Context c) {
        enabled = false;
        started = false;
        context = c;
        mode = BleLibMode.BleLibModeMaster;
        listener = null;
        writeCharacteristicUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        readCharacteristicUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
        BleState bleState = BleState.BleStateUnknown;
    }

    /**
     * For a master mobile UUID, the low 16 bits of the most significant half hold 1110. Shifting
     * right by 4 and masking with 0xF picks the digit 1, which gives mobile mode. A project
     * segment such as 1100 yields 0, and any value other than 1 falls back to project mode.
     */
    private AidMode getIdMode(UUID u) {
        AidMode result;
        // third hex digit of the mode segment: 1 marks a mobile app id
        int segment = (int) ((u.getMostSignificantBits() >> 4) & 0xF);

        if (segment == 1) {
            result = AidMode.MobileAppIdMode;
        } else {
            result = AidMode.ProjectIdMode;
        }

        return result;
    }

    /**
     * Exceptions thrown by the listener are swallowed, so a failing listener cannot break state
     * handling inside core callbacks.
     */
    private void notifyState(LibState libState) {
        try {
            if (listener != null) {
                listener.onStateChanged(libSource, libState);
            }
        } catch (Exception ignored) {
        }
    }

    // the service id is the first segment of the UUID
    private long getServiceId(UUID u) {
        // The unsigned shift by 32 keeps the top 32 bits, the first eight hex digits, as a
        // non-negative long.
        return u.getMostSignificantBits() >>> (128 - 96);
    }

    /**
     * The parameter mode shadows the field. The field this.mode chooses the master or slave
     * prefix, and the parameter chooses the project or mobile suffix.
     */
    private UUID buildUuid(long id, AidMode mode) throws BleLibException {
        UUID uuid;
        String serviceId;
        String modeSegment;

        try {
            serviceId = BleUtils.bytesToHex(BleUtils.longToBytes(id));

            if (this.mode == BleLibMode.BleLibModeMaster) {
                modeSegment = uuidMasterSegment;
            } else if (this.mode == BleLibMode.BleLibModeSlave) {
                modeSegment = uuidSlaveSegment;
            } else {
                throw new BleLibException("Wrong Mode");
            }

            switch (mode) {
                case ProjectIdMode:
                    modeSegment = modeSegment + uuidProjectSegment;
                    break;
                case MobileAppIdMode:
                    modeSegment = modeSegment + uuidMobileSegment;
                    break;
                default:
                    throw new BleLibException("Wrong Mode");
            }

            // The full form is id-0001-mode-8000-node. UUID.fromString throws on malformed text,
            // and the catch below turns that into a BleLibException.
            uuid = UUID.fromString(serviceId + "-" + uuidClassSegment + "-" + modeSegment + "-" + uuidTimeSegment + "-" + uuidNodeSegment);
        } catch (Exception e) {
            throw new BleLibException(e);
        }

        return uuid;
    }

    @Override
    public void onServiceAdded(BleService service) {
        if (listener != null) {
            listener.onServiceAdded(libSource, getServiceId(service.getUuid2()), getIdMode(service.getUuid2()));
        }
    }

    @Override
    public void onCharacteristicRead(BleService service, BleCharacteristic characteristic, UUID id, int length) {
        if (listener != null) {
            listener.onSendRequestWithData(libSource, getServiceId(service.getUuid2()), getIdMode(service.getUuid2()), characteristic.getData(), id);
        }
    }

    @Override
    public void onCharacteristicWrite(BleService service, BleCharacteristic characteristic, UUID id, int length) {
        // Passes on the bytes the core has placed in the characteristic as received data.
        if (listener != null) {
            listener.onReceiveWithData(libSource, getServiceId(service.getUuid2()), getIdMode(service.getUuid2()), characteristic.getData(), id);
        }
    }

    @Override
    public boolean onCharacteristicAccess(BleService service, BleCharacteristic characteristic, UUID id, int length) {
        boolean result = false;

        if (listener != null) {
            result = listener.onSendRequest(libSource, getServiceId(service.getUuid2()), getIdMode(service.getUuid2()), id);
        }

        return result;
    }

    @Override
    public void onServiceRemoved(BleService service) {
        if (listener != null) {
            listener.onServiceRemoved(libSource, getServiceId(service.getUuid2()), getIdMode(service.getUuid2()));
        }
    }

    @Override
    public void onStateChanged(BleState bleState) {
        switch (bleState) {
            case BleStateReset:
            case BleStateBleAdapterReady:
            case BleStateIdle:
                break;

            case BleStateErrorGattServerNotFound:
            case BleStateErrorGeneral:
                notifyState(LibState.LibStateErrorGeneral);
                break;

            case BleStateInitDone:
                // Init done is notified before services are cleared, so a failed clear is reported
                // afterwards as a separate general error.
                notifyState(LibState.LibStateInitDone);
                try {
                    core.clearServices();
                } catch (BleException e) {
                    notifyState(LibState.LibStateErrorGeneral);
                }

                break;

            case BleStateAdvertising:
            case BleStateScanning:
                // Advertising and scanning both count as enabled, but only the first of them after
                // a disable is reported.
                if (!started) {
                    notifyState(LibState.LibStateEnabled);
                    started = true;
                }
                break;

            case BleStateErrorNotActivated:
                notifyState(LibState.LibStateErrorNotActivated);
                break;

            case BleStateErrorNotSupported:
                notifyState(LibState.LibStateErrorNotSupported);
                break;

            case BleStateDisabled:
                if (started) {
                    notifyState(LibState.LibStateDisabled);
                    started = false;
                }
                break;

            case BleStateWaitForRadio:
                if (started) {
                    notifyState(LibState.LibStateDisabled);
                    started = false;
                }
                break;

            case BleStateConnecting:
            case BleStateConnected:
            case BleStateDisconnecting:
                break;

            case BleStateDisconnected:
                if (listener != null) {
                    // Passes the core's current service UUID, not a decoded id.
                    listener.onDisconnected(libSource, core.getServiceUuid());
                }
                break;

            default:
                notifyState(LibState.LibStateErrorGeneral);
                break;
        }
    }

    @Override
    public void onModeChanged(BleLibMode bleLibMode) {
        if (bleLibMode != this.requestedMode) {
            return;
        } else {
            mode = bleLibMode;
        }

        try {
            projectServiceUuid = buildUuid(0L, AidMode.ProjectIdMode);
            mobileServiceUuid = buildUuid(0L, AidMode.MobileAppIdMode);
            core.setScanUuid(projectServiceUuid);

            Iterable<BleService> services = core.getServices();
            for (BleService service : services) {
                long serviceId = getServiceId(service.getUuid2());
                AidMode idMode = getIdMode(service.getUuid2());

                // An enabled service is passed to connectService before it is recreated with its
                // new UUID.
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    core.connectService(service.getUuid2());
                }

                service.recreate(buildUuid(serviceId, idMode));

                switch (idMode) {
                    case ProjectIdMode:
                        service.init(projectServiceUuid);
                        break;

                    case MobileAppIdMode:
                        service.init(mobileServiceUuid);
                        break;
                }
            }
        } catch (BleLibException | BleException e) {
            notifyState(LibState.LibStateErrorGeneral);
        }
    }

    /**
     * Reports the core's mode rather than the field. Slave is returned while there is no core.
     */
    public BleLibMode getMode() {
        BleLibMode result;

        if (core == null) {
            result = BleLibMode.BleLibModeSlave;
        } else {
            result = core.getMode();
        }

        return result;
    }

    /**
     * The range check runs even without a core, so -129 fails; a valid value is dropped silently
     * when the core is missing.
     */
    public void setRssi(int rssiValue) throws BleLibException {
        if ((rssiValue > 127) || (rssiValue < -128)) {
            throw new BleLibException("RSSI value out of range");
        }

        if (core != null) {
            core.setRssiThreshold(rssiValue);
        }
    }

    /**
     * Builds a write-only and a read-only characteristic of 250 bytes each, with the fixed UUIDs,
     * and registers them under the base UUID that matches mode. The return value is enabled, so
     * false means nothing was added. A core timeout becomes ServiceAlreadyExistsException, while
     * buildUuid failures propagate unchanged.
     */
    public synchronized boolean addService(long id, AidMode mode) throws BleLibException {
        try {
            UUID uuid = buildUuid(id, mode);
            if (enabled) {
                BleCharacteristic writeCharacteristic = new BleCharacteristic(250, writeCharacteristicUuid, uuid, BleAccessMode.BleAccessWriteOnly);
                BleCharacteristic readCharacteristic = new BleCharacteristic(250, readCharacteristicUuid, uuid, BleAccessMode.BleAccessReadOnly);
                ArrayList<BleCharacteristic> characteristics = new ArrayList<>(2);

                characteristics.add(writeCharacteristic);
                characteristics.add(readCharacteristic);

                switch (mode) {
                    case ProjectIdMode:
                        core.addService(uuid, characteristics, projectServiceUuid);
                        break;

                    case MobileAppIdMode:
                        core.addService(uuid, characteristics, mobileServiceUuid);
                        break;
                }
            }
        } catch (BleTimeoutException exc) {
            throw new ServiceAlreadyExistsException("Service already exists", exc);
        } catch (BleException exc) {
            throw new BleLibException("Failed to add service", exc);
        } catch (BleCharacteristicException exc) {
            throw new BleLibException("Failed to add service", exc);
        }

        return enabled;
    }

    /**
     * Writes into the read characteristic, so the data is what the peer reads. buildUuid runs
     * outside the try, so its BleLibException is not wrapped again. The method returns false while
     * disabled.
     */
    public boolean setData(long id, AidMode idMode, byte[] buffer, int length) throws BleLibException {
        UUID uuid = buildUuid(id, idMode);
        try {
            if (enabled) {
                return core.writeCharacteristic(uuid, readCharacteristicUuid, buffer, length);
            }
        } catch (Exception exc) {
            throw new BleLibException("Failed to set Data", exc);
        }

        return false;
    }

    /**
     * A null listener is rejected and the previous one is kept.
     */
    public boolean setListener(ActiveInterface activeListener) {
        boolean result = false;

        if (activeListener != null) {
            listener = activeListener;
            result = true;
        }

        return result;
    }

    /**
     * Passes the service UUID to core.connectService and returns its result. Connection and GATT
     * errors from the core map to specific library exceptions, and any other BleException maps to
     * a generic one.
     */
    public synchronized boolean stopService(long id, AidMode mode) throws BleLibException {
        try {
            if (!enabled) {
                return false;
            }

            UUID serviceUuid = buildUuid(id, mode);
            return core.connectService(serviceUuid);
        } catch (BleConnectionException exc) {
            throw new ServiceNotFoundException("Service not found", exc);
        } catch (BleGattException exc2) {
            throw new ServiceWrongStateException("Service has wrong state", exc2);
        } catch (BleException exc3) {
            throw new BleLibException("Error", exc3);
        }
    }

    /**
     * buildUuid runs before the enabled check, so a malformed id throws even while disabled.
     * Otherwise the result comes from core.readValue.
     */
    public synchronized boolean hasService(long id, AidMode mode) throws BleLibException, BleLibStateException {
        try {
            UUID uuid = buildUuid(id, mode);

            if (!enabled) {
                return false;
            }

            return core.readValue(uuid);
        } catch (BleConnectionException exc) {
            throw new ServiceNotFoundException("Service not found", exc);
        } catch (BleGattException exc2) {
            throw new ServiceWrongStateException("Service has wrong state", exc2);
        } catch (BleException exc3) {
            throw new BleLibException("Error", exc3);
        }
    }

    /**
     * requestedMode is stored first so the later onModeChanged accepts it. Below API 18 no core is
     * created. The base UUIDs are built with the current field mode, which stays at master until
     * onModeChanged. Afterwards they are rebuilt for the confirmed mode. A BleException leaves
     * enabled false, while a buildUuid failure propagates.
     */
    public boolean start(BleLibMode mode) throws BleLibException {
        requestedMode = mode;
        BleState state = BleState.BleStateUnknown;
        int deviceVersion = Build.VERSION.SDK_INT;
        if (deviceVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enabled = false;
        } else {
            try {
                projectServiceUuid = buildUuid(0L, AidMode.ProjectIdMode);
                mobileServiceUuid = buildUuid(0L, AidMode.MobileAppIdMode);
                core = new BleManager(context, this);
                core.setScanUuid(projectServiceUuid);
                core.setMode(requestedMode);
                enabled = true;
            } catch (BleException e) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * The core must exist, report BLE support, and have been started.
     */
    public boolean isReady() {
        if (core == null)
            return false;
        return core.isSupported() && enabled;
    }

    /**
     * Shuts the core down and drops it. Without a prior start core is null, and the resulting
     * exception is wrapped as a BleLibException.
     */
    public void release() throws BleLibException {
        try {
            core.shutdown();
            core = null;
        } catch (Exception exc) {
            throw new BleLibException("Error during Ble Lib release", exc);
        }
    }

    /**
     * Returns false when there is no core or the manager throws; the exception is discarded.
     */
    public boolean setPowerLevel(BleLibPowerLevel powerLevel) {
        boolean result = false;

        if (core != null) {
            try {
                core.setPowerLevel(powerLevel);
                result = true;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Falls back to -70 when no core exists yet.
     */
    public int getRssi() {
        int result = -70;

        if (core != null) {
            result = core.getRssiThreshold();
        }

        return result;
    }

    /**
     * Returns false without touching the core while disabled, and true after the core removes the
     * service. Exception mapping matches stopService.
     */
    public synchronized boolean removeService(long id, AidMode mode) throws BleLibException {
        try {
            if (!enabled) {
                return enabled;
            }

            UUID uuid = buildUuid(id, mode);
            core.removeService(uuid);
        } catch (BleConnectionException exc) {
            throw new ServiceNotFoundException("Service not found", exc);
        } catch (BleGattException exc2) {
            throw new ServiceWrongStateException("Service has wrong state", exc2);
        } catch (BleException exc3) {
            throw new BleLibException("Error", exc3);
        }

        return enabled;
    }

    /**
     * Does nothing before start or after release.
     */
    public synchronized void reset() {
        if (core != null) {
            core.refresh();
        }
    }
}
