package sdk.device;

import lc.sdk.model.OsType;
import lc.sdk.model.PushTokenType;
import sdk.model.RfInterfaces;
import sdk.model.SecurityCategory;

/**
 * What the SDK reports to the backend about the device, under the names StorageManager stores
 * them by: id (the phone's vendor), serial (its model), vendor (the OS version) and firmware (the
 * SDK's version); then push token, RF interfaces, OS type and security category. A field not
 * known is null.
 */
public class DeviceInfo {
    private final String deviceId;
    private final String deviceSerial;
    private final String deviceVendor;
    private final String deviceFirmware;
    private final PushTokenType pushTokenType;
    private final String pushToken;
    private final RfInterfaces sdkFlags;
    private final OsType osType;
    private final SecurityCategory securityCategory;
    private boolean forceSend;

    public DeviceInfo(String deviceId, String deviceSerial, String deviceVendor, String deviceFirmware,
            PushTokenType pushTokenType, String pushToken, RfInterfaces sdkFlags, OsType osType,
            SecurityCategory securityCategory) {
        this.deviceId = deviceId;
        this.deviceSerial = deviceSerial;
        this.deviceVendor = deviceVendor;
        this.deviceFirmware = deviceFirmware;
        this.pushTokenType = pushTokenType;
        this.pushToken = pushToken;
        this.sdkFlags = sdkFlags;
        this.osType = osType;
        this.securityCategory = securityCategory;
    }

    /** The pending info's known fields over the current info's. */
    public static DeviceInfo merge(DeviceInfo current, DeviceInfo pending) {
        return new DeviceInfo(
                pending.deviceId != null ? pending.deviceId : current.deviceId,
                pending.deviceSerial != null ? pending.deviceSerial : current.deviceSerial,
                pending.deviceVendor != null ? pending.deviceVendor : current.deviceVendor,
                pending.deviceFirmware != null ? pending.deviceFirmware : current.deviceFirmware,
                pending.pushTokenType != null ? pending.pushTokenType : current.pushTokenType,
                pending.pushToken != null ? pending.pushToken : current.pushToken,
                pending.sdkFlags != null ? pending.sdkFlags : current.sdkFlags,
                pending.osType != null ? pending.osType : current.osType,
                pending.securityCategory != null ? pending.securityCategory : current.securityCategory);
    }

    /** The backend needs the phone's model, the OS version, the SDK's version and the OS type. */
    public boolean isValid() {
        return deviceSerial != null && deviceVendor != null && deviceFirmware != null && osType != null;
    }

    public void setForceSend(boolean forceSend) {
        this.forceSend = forceSend;
    }

    public boolean isForceSend() {
        return forceSend;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public PushTokenType getPushTokenType() {
        return pushTokenType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public RfInterfaces getSdkFlags() {
        return sdkFlags;
    }

    public OsType getOsType() {
        return osType;
    }

    public SecurityCategory getSecurityCategory() {
        return securityCategory;
    }
}
