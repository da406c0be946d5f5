package interfaces;

import java.util.EnumSet;
import java.util.Set;

import lc.sdk.model.SdkFile;
import lc.sdk.rf.InterfaceType;
import sdk.device.CardIdMode;
import sdk.device.HardwareStatus;
import sdk.model.RfInterfaces;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

/**
 * The SDK's RF interfaces: which the device supports, and which are active. An interface offers
 * the SDK's service under the mobile app id, or (with project addressing) one service per project
 * of the SDK's files.
 */
public class InterfaceManager {
    private final SdkCore core;
    private RfInterfaces supported = new RfInterfaces(false, false);
    private RfInterfaces registered = new RfInterfaces(false, false);
    private final Set<InterfaceType> active = EnumSet.noneOf(InterfaceType.class);
    private boolean projectAddressing;

    public InterfaceManager(SdkCore core) {
        this.core = core;
    }

    public synchronized void setSupportedInterfaces(RfInterfaces interfaces) {
        supported = interfaces;
    }

    /** The interfaces the registration was made for; only these can be activated. */
    public synchronized void setRegisteredInterfaces(RfInterfaces interfaces) {
        registered = interfaces;
    }

    public synchronized boolean hasInterface(InterfaceType interfaceType) throws InterfaceException {
        return has(supported, interfaceType);
    }

    /**
     * An interface whose hardware is switched off or missing is no longer active. Services
     * activated and deactivated are the echo of enableInterface and disableInterface, which
     * already set the state (and may arrive after a later call).
     */
    public synchronized void setHardwareState(InterfaceType interfaceType, HardwareStatus status) {
        if (status == HardwareStatus.NOT_HW_ENABLED || status == HardwareStatus.NOT_SUPPORTED) {
            active.remove(interfaceType);
        }
    }

    /** With project addressing, readers reach each file's project id instead of the app id. */
    public synchronized void setDebugMode(boolean enabled) {
        projectAddressing = enabled;
    }

    /** Whether any interface offers the SDK's service. */
    public synchronized boolean isActive() {
        return !active.isEmpty();
    }

    public synchronized boolean isInterfaceActive(InterfaceType interfaceType) throws InterfaceException {
        checkRegistered(interfaceType);
        return active.contains(interfaceType);
    }

    public synchronized void enableInterface(long mobileAppId, CardIdMode mode, InterfaceType interfaceType)
            throws InterfaceException {
        checkRegistered(interfaceType);
        try {
            boolean enabled = true;
            if (projectAddressing) {
                for (SdkFile file : core.getCardList()) {
                    enabled &= core.activateCard(file.getProjectId(), CardIdMode.ProjectIdMode, interfaceType);
                }
            } else {
                enabled = core.activateCard(mobileAppId, mode, interfaceType);
            }
            if (!enabled) {
                throw new InterfaceException(SdkUtils.createError(StatusCode.GENERAL_ERROR,
                        "Interface " + interfaceType + " not activated"));
            }
            active.add(interfaceType);
        } catch (SdkCallException e) {
            throw new InterfaceException(e.getStatus(), e);
        }
    }

    public synchronized void disableInterface(long mobileAppId, CardIdMode mode, InterfaceType interfaceType)
            throws InterfaceException {
        checkRegistered(interfaceType);
        try {
            if (projectAddressing) {
                for (SdkFile file : core.getCardList()) {
                    core.selectCard(file.getProjectId(), CardIdMode.ProjectIdMode, interfaceType);
                }
            } else {
                core.selectCard(mobileAppId, mode, interfaceType);
            }
            active.remove(interfaceType);
        } catch (SdkCallException e) {
            throw new InterfaceException(e.getStatus(), e);
        }
    }

    /**
     * With project addressing, a file's project stays offered on the active interfaces while an
     * activated file of the project is left, and is withdrawn once none is.
     */
    public synchronized void onFileChanged(SdkFile file) throws SdkCallException {
        if (!projectAddressing) {
            return;
        }
        boolean offered = false;
        for (SdkFile other : core.getCardList()) {
            offered |= other.isSuppressed() && other.getProjectId() == file.getProjectId();
        }
        offer(file, offered);
    }

    /**
     * With project addressing, a file that a synchronisation brings has its project offered on the
     * active interfaces. The SDK core hears of a new file before it joins the list, and again
     * whenever a listed file changes: only the first offers.
     */
    public synchronized void onFileAdded(SdkFile file) throws SdkCallException {
        if (projectAddressing && !core.getCardList().contains(file)) {
            offer(file, true);
        }
    }

    private void offer(SdkFile file, boolean offered) throws SdkCallException {
        for (InterfaceType interfaceType : active) {
            if (offered) {
                core.activateCard(file.getProjectId(), CardIdMode.ProjectIdMode, interfaceType);
            } else {
                core.selectCard(file.getProjectId(), CardIdMode.ProjectIdMode, interfaceType);
            }
        }
    }

    public synchronized void reset() {
        active.clear();
        registered = new RfInterfaces(false, false);
    }

    private void checkRegistered(InterfaceType interfaceType) throws InterfaceException {
        if (!has(registered, interfaceType)) {
            throw new InterfaceException(SdkUtils.createError(StatusCode.INTERFACE_NOT_REGISTERED,
                    "Interface " + interfaceType + " not registered"));
        }
    }

    private static boolean has(RfInterfaces interfaces, InterfaceType interfaceType) {
        return interfaceType == InterfaceType.BLE ? interfaces.isBle() : interfaces.isHce();
    }
}
