package backend;

import java.security.cert.Certificate;

import app.filesync.model.NotificationChannel2;
import lc.sdk.model.PushTokenType;
import sdk.device.DeviceInfo;
import sdk.model.RfInterfaces;
import telmerex.sdk.core.SdkCore;

/**
 * The backend as the SDK core uses it (remote.BackendImpl): registration, synchronisation and
 * device info, answered through the SDK core's notify methods.
 */
public interface BackendClient {
    void setListener(SdkCore core) throws BackendException;

    void setSdkVersion(String sdkVersion) throws BackendException;

    /** The server's URL (PluginSdkImpl.start's last argument). */
    void setSecret(String serverUrl) throws BackendException;

    /** Whether the server's certificate must chain to the given ones, and those certificates. */
    void setCertificates(boolean pin, Certificate[] certificates) throws BackendException;

    /** The HTTP Basic user name. */
    void setAppId(String username) throws BackendException;

    /** The HTTP Basic password. */
    void setBackendUrl(String password) throws BackendException;

    String getServerUrl() throws BackendException;

    void startRegistration(long mobileAppId, String pushToken, PushTokenType pushTokenType,
            String publicRegistrationId, RfInterfaces interfaces, NotificationChannel2 confirmationMethod)
            throws BackendException;

    /** Completes the pending registration with its confirmation code. */
    void setToken(String token) throws BackendException;

    /** Unregisters this instance. */
    void resume() throws BackendException;

    void sync(boolean force) throws BackendException;

    void sendDeviceInfo(DeviceInfo deviceInfo) throws BackendException;
}
