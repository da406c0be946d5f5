package remote;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.filesync.model.FileInfo;
import app.filesync.model.FileRecord;
import app.filesync.model.NotificationChannel2;
import app.filesync.model.PlatformType;
import app.filesync.model.PushProvider;
import backend.BackendClient;
import backend.BackendException;
import lc.sdk.model.OsType;
import lc.sdk.model.PushTokenType;
import listeners.SdkListener;
import listeners.SyncCallback;
import mobile.sdk.SdkClient;
import rpc.Channel;
import rpc.DeviceRegistry;
import rpc.JsonHandler;
import sdk.device.DeviceInfo;
import sdk.model.RfInterfaces;
import sdk.model.SdkErrorException;
import sdk.model.SdkStatus;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

/**
 * The backend over mobile.sdk.SdkClient. The client is (re)built from the settings before the
 * first request after they change; its answers go to the SDK core: an initiated registration to
 * notifyFailure (with the instance id), a failed one to notifyListener, a completed one to
 * notifyProgress (with the device id), a failed completion to notifySuccess, an unregistration
 * to notifyComplete, a device info update to notifyCancel, the end of a synchronisation to
 * notifyError, each file it brings to setCallback; the files it asks for are the SDK's. The file
 * operations a synchronisation brings go one by one to the reader plugin through encrypt, and the
 * LC messages it uploads are marked (stop), read (readLog) and removed once sent (close).
 */
public class BackendImpl implements BackendClient, SdkListener, SyncCallback, DeviceRegistry, JsonHandler, Channel {
    private SdkCore core;
    private SdkClient client;
    private boolean changed = true;
    private String sdkVersion;
    private String serverUrl;
    private String username;
    private String password;
    private boolean pin;
    private Certificate[] certificates = new Certificate[0];

    @Override
    public void setListener(SdkCore core) {
        this.core = core;
    }

    @Override
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        changed = true;
    }

    @Override
    public void setSecret(String serverUrl) {
        this.serverUrl = serverUrl;
        changed = true;
    }

    /**
     * The setting telmerex.backend.certificate may name one more certificate (PEM or DER) to
     * trust: a backend of the developer's own.
     */
    @Override
    public void setCertificates(boolean pin, Certificate[] certificates) throws BackendException {
        this.pin = pin;
        this.certificates = certificates.clone();
        String extra = System.getProperty("telmerex.backend.certificate");
        if (extra != null) {
            try (InputStream in = new FileInputStream(extra)) {
                this.certificates = Arrays.copyOf(certificates, certificates.length + 1);
                this.certificates[certificates.length] = CertificateFactory.getInstance("X.509").generateCertificate(in);
            } catch (Exception e) {
                throw new BackendException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                        "Certificate " + extra + " not read", e), e);
            }
        }
        changed = true;
    }

    @Override
    public void setAppId(String username) {
        this.username = username;
        changed = true;
    }

    @Override
    public void setBackendUrl(String password) {
        this.password = password;
        changed = true;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    private synchronized SdkClient client() throws BackendException {
        if (changed) {
            SdkClient built = new SdkClient();
            built.setListener(this);
            built.setErrorHandler(this);
            built.setCache(this);
            built.setStorage(this);
            built.setKeyStore(this);
            try {
                built.initialize(serverUrl, username, password, pin, certificates, sdkVersion);
            } catch (SdkErrorException e) {
                throw new BackendException(e.getStatus(), e);
            }
            client = built;
            changed = false;
        }
        return client;
    }

    private String instanceId() throws BackendException {
        try {
            return core.getToken();
        } catch (SdkCallException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    private static PushProvider pushProvider(PushTokenType type) {
        return type == null || type == PushTokenType.UNKNOWN ? PushProvider.NONE : PushProvider.valueOf(type.name());
    }

    private static PlatformType platform(OsType osType) {
        return osType == OsType.ANDROID ? PlatformType.ANDROID : PlatformType.NONE;
    }

    @Override
    public void startRegistration(long mobileAppId, String pushToken, PushTokenType pushTokenType,
            String publicRegistrationId, RfInterfaces interfaces, NotificationChannel2 confirmationMethod)
            throws BackendException {
        DeviceInfo device;
        try {
            device = core.getSettings();
        } catch (SdkCallException e) {
            throw new BackendException(e.getStatus(), e);
        }
        client().initiateRegistration(mobileAppId, pushToken, pushProvider(pushTokenType), publicRegistrationId,
                interfaces, confirmationMethod, device.getDeviceFirmware(), platform(device.getOsType()),
                device.getDeviceVendor(), device.getDeviceId(), device.getDeviceSerial(),
                device.getSecurityCategory());
    }

    @Override
    public void setToken(String token) throws BackendException {
        try {
            client().register(core.getFirmware(), token);
        } catch (SdkCallException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void resume() throws BackendException {
        client().unregister(instanceId());
    }

    @Override
    public void sync(boolean force) throws BackendException {
        try {
            client().updatePushStatus(instanceId(), force);
        } catch (SdkErrorException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void sendDeviceInfo(DeviceInfo info) throws BackendException {
        client().updateDeviceInfo(instanceId(), info.getSdkFlags(), info.getPushToken(),
                pushProvider(info.getPushTokenType()), info.getDeviceFirmware(), info.getDeviceVendor(),
                info.getDeviceId(), info.getDeviceSerial(), platform(info.getOsType()), info.getSecurityCategory());
    }

    // The client's answers, on to the SDK core.

    @Override
    public void onInitiated(SdkStatus status, String mobileAppInstanceId) {
        core.notifyFailure(status, mobileAppInstanceId);
    }

    @Override
    public void onInitiateFailed(SdkStatus status) {
        core.notifyListener(status);
    }

    @Override
    public void onRegistered(SdkStatus status, String deviceId) throws SdkErrorException {
        try {
            core.notifyProgress(status, deviceId);
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus());
        }
    }

    @Override
    public void onRegisterFailed(SdkStatus status) {
        core.notifySuccess(status);
    }

    @Override
    public void onUnregistered(SdkStatus status) {
        core.notifyComplete(status);
    }

    @Override
    public void onUpdated(SdkStatus status) {
        core.notifyCancel(status);
    }

    @Override
    public void onError(SdkStatus status) {
        core.notifyError(status);
    }

    @Override
    public void register(FileRecord record) throws SdkErrorException {
        try {
            core.setCallback(record);
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus());
        }
    }

    @Override
    public List<FileInfo> getDevices() throws SdkErrorException {
        try {
            return core.getEvents();
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus());
        }
    }

    @Override
    public JSONArray handle(JSONArray operations) throws SdkErrorException {
        JSONArray answers = new JSONArray();
        try {
            for (int i = 0; i < operations.length(); i++) {
                answers.put(new JSONObject(core.encrypt(operations.getJSONObject(i).toString())));
            }
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus(), e);
        } catch (JSONException e) {
            throw new SdkErrorException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                    "File operation is not JSON", e), e);
        }
        return answers;
    }

    @Override
    public void open() throws SdkErrorException {
        try {
            core.stop();
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus(), e);
        }
    }

    @Override
    public JSONArray read() throws SdkErrorException {
        try {
            return core.readLog();
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus(), e);
        }
    }

    @Override
    public void close() throws SdkErrorException {
        try {
            core.close();
        } catch (SdkCallException e) {
            throw new SdkErrorException(e.getStatus(), e);
        }
    }
}
