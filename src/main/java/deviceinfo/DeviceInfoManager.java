package deviceinfo;

import android.os.Build;

import lc.sdk.model.OsType;
import sdk.device.DeviceInfo;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;

/**
 * The device info the backend gets: the device's own values, the info saved to be sent, the one
 * on its way (pending until the backend answers) and the last one sent.
 */
public class DeviceInfoManager {
    private final SdkCore core;
    private DeviceInfo toSend;
    private DeviceInfo pending;
    private DeviceInfo sent;

    public DeviceInfoManager(SdkCore core) {
        this.core = core;
    }

    /**
     * This device as the SDK stores it: vendor, model, OS version and SDK version (the id, serial,
     * vendor and firmware fields), with the interfaces the device supports. Push token, security
     * category and registration come from the SDK's settings through getDeviceInfo.
     */
    public DeviceInfo getStoredDeviceInfo() throws DeviceInfoException {
        try {
            return new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, core.getName(),
                    null, null, core.getCardInfo(), OsType.ANDROID, null);
        } catch (SdkCallException e) {
            throw new DeviceInfoException(e.getStatus(), e);
        }
    }

    /** This device with the SDK's push token and security category. */
    public DeviceInfo getDeviceInfo() throws DeviceInfoException {
        DeviceInfo device = getStoredDeviceInfo();
        try {
            return DeviceInfo.merge(device, new DeviceInfo(null, null, null, null, core.getKey(),
                    core.getPushToken(), null, null, core.getSecurityCategory()));
        } catch (SdkCallException e) {
            throw new DeviceInfoException(e.getStatus(), e);
        }
    }

    public synchronized void saveDeviceInfo(DeviceInfo deviceInfo) {
        toSend = deviceInfo;
    }

    /**
     * Sends the saved info when it is forced or differs from the last one sent; it stays pending
     * until the backend's answer (SdkCore.notifyCancel) takes it.
     */
    public synchronized void sendToBackend() throws DeviceInfoException {
        if (toSend == null || pending != null || (!toSend.isForceSend() && sameAs(toSend, sent))) {
            return;
        }
        pending = toSend;
        toSend = null;
        try {
            core.sendPacketRaw(pending);
            sent = pending;
        } catch (SdkCallException e) {
            toSend = pending;
            pending = null;
            throw new DeviceInfoException(e.getStatus(), e);
        }
    }

    /** The info on its way, taken: null when none is. */
    public synchronized DeviceInfo getPendingInfo() {
        DeviceInfo info = pending;
        pending = null;
        return info;
    }

    /** Puts the info back to be sent again. */
    public synchronized void setPendingInfo(DeviceInfo info) {
        toSend = info;
        sent = null;
    }

    public synchronized void reset() {
        toSend = null;
        pending = null;
        sent = null;
    }

    private static boolean sameAs(DeviceInfo a, DeviceInfo b) {
        return b != null && java.util.Objects.equals(a.getDeviceId(), b.getDeviceId())
                && java.util.Objects.equals(a.getDeviceSerial(), b.getDeviceSerial())
                && java.util.Objects.equals(a.getDeviceVendor(), b.getDeviceVendor())
                && java.util.Objects.equals(a.getDeviceFirmware(), b.getDeviceFirmware())
                && a.getPushTokenType() == b.getPushTokenType()
                && java.util.Objects.equals(a.getPushToken(), b.getPushToken())
                && a.getOsType() == b.getOsType()
                && a.getSecurityCategory() == b.getSecurityCategory();
    }
}
