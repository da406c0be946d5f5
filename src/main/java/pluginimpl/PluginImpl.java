package pluginimpl;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import app.connection.InterfaceState;
import app.connection.PayloadType;
import app.connection.ProtocolType;
import app.connection.ReaderSettings;
import bridgeapi.BridgeListener;
import bridgeapi.NativeBridge;
import bridgeerror.BridgeException;
import lc.sdk.model.FileName;
import lc.sdk.model.SdkFile;
import lc.sdk.rf.InterfaceType;
import plugin.PluginException;
import plugin.PluginInterface;
import plugin.PluginKey;
import protection.ProtectionMode;
import push.bridge.PushBridge;
import sdk.device.CardIdMode;
import sdk.device.EncryptionMode;
import sdk.device.HardwareStatus;
import sdk.model.FileId;
import sdk.model.RfInterfaces;
import sdk.model.SdkStatus;
import sdk.model.SecurityCategory;
import sdk.plugin.PluginErrorCode;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;

/**
 * The reader plugin over push.bridge.PushBridge: the SDK core's calls go to the bridge, and what
 * the bridge reports (interface states, services, a reader's writes, Tag 1 contexts and data)
 * goes to the SDK core. A bridge error keeps its PluginErrorCode as the status's reason code.
 */
public class PluginImpl implements PluginInterface, BridgeListener {
    private final Context context;
    private NativeBridge bridge;
    private SdkCore core;
    private ProtectionMode protectionMode = ProtectionMode.SW_PROTECTION;

    public PluginImpl(Context context) {
        this.context = context;
    }

    private static PluginException failure(BridgeException e) {
        PluginErrorCode code = PluginErrorCode.GENERAL_ERROR;
        String message = e.getError();
        try {
            JSONObject error = new JSONObject(e.getError());
            code = PluginErrorCode.fromCode(error.getInt("code"));
            message = error.optString("message");
        } catch (Exception ignored) {
            // not the bridge's JSON: the whole text is the message
        }
        return new PluginException(status(code, message), e);
    }

    private static SdkStatus status(PluginErrorCode code, String message) {
        return SdkUtils.buildResult(SdkStatus.StatusCode.PLUGIN_ERROR, code.getCode(), message, null);
    }

    private static ConnectionType connection(InterfaceType interfaceType) {
        return interfaceType == InterfaceType.BLE ? ConnectionType.BLE : ConnectionType.HCE;
    }

    private static InterfaceType interfaceType(ConnectionType connection) {
        return connection == ConnectionType.BLE ? InterfaceType.BLE : InterfaceType.HCE;
    }

    private static ProtocolType protocol(CardIdMode mode) {
        return mode == CardIdMode.ProjectIdMode ? ProtocolType.ProjectIdMode : ProtocolType.MobileAppIdMode;
    }

    private static CardIdMode idMode(ProtocolType protocol) {
        return protocol == ProtocolType.ProjectIdMode ? CardIdMode.ProjectIdMode : CardIdMode.MobileAppIdMode;
    }

    @Override
    public void setListener(SdkCore core) {
        this.core = core;
    }

    /** Makes the bridge and starts the BLE and HCE libraries, which settings then reach. */
    @Override
    public void initialize() throws PluginException {
        try {
            bridge = new PushBridge(context, this);
            bridge.initialize();
            bridge.initInterfaces();
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    /** The card files are protected as the SDK's storage is; UNKNOWN keeps software protection. */
    @Override
    public void setSecurityCategory(SecurityCategory category) {
        protectionMode = category == SecurityCategory.UNKNOWN
                ? ProtectionMode.SW_PROTECTION : ProtectionMode.valueOf(category.name());
    }

    /** Opens the card files with the chosen protection. */
    @Override
    public void start() throws PluginException {
        try {
            bridge.configure(new ReaderSettings(protectionMode));
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public void reset() throws PluginException {
        try {
            bridge.shutdown();
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public void setValue(PluginKey key, String value) throws PluginException {
        try {
            bridge.applySettings(Collections.singletonMap(key.name(), value));
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    /** What the device has: BLE, and NFC host card emulation. */
    @Override
    public RfInterfaces getSupportedInterfaces() {
        PackageManager packageManager = context.getPackageManager();
        return new RfInterfaces(packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
                packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION));
    }

    @Override
    public boolean activateInterface(long id, CardIdMode mode, InterfaceType interfaceType) throws PluginException {
        try {
            return bridge.activate(id, protocol(mode), connection(interfaceType));
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public boolean deactivateInterface(long id, CardIdMode mode, InterfaceType interfaceType) throws PluginException {
        try {
            return bridge.deactivate(id, protocol(mode), connection(interfaceType));
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public ArrayList<FileId> getFileIds() throws PluginException {
        try {
            return bridge.listFiles();
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public ConnectionInfo getFileStatus(FileId fileId) throws PluginException {
        try {
            return bridge.getFileInfo(fileId);
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    /**
     * Readers that name no file reach the deployed global default (the app's, needsUpdate); those
     * that name only a project reach its deployed project default (needsRemove).
     */
    @Override
    public void updateFileState(SdkFile file) throws PluginException {
        if (!file.hasFileIdentifier()) {
            return;
        }
        try {
            FileName name = file.getFileIdentifier();
            boolean deployed = file.getStatus() == lc.sdk.model.ResourceStatus.deployed;
            bridge.setupTag(new FileId(name.getProjectId(), name.getFileId()), false,
                    deployed && file.needsUpdate(), deployed && file.needsRemove());
        } catch (BridgeException e) {
            throw failure(e);
        } catch (Exception e) {
            throw new PluginException(status(PluginErrorCode.GENERAL_ERROR, e.getMessage()), e);
        }
    }

    @Override
    public void sendLcMessage(byte[] message, EncryptionMode encryptionMode, InterfaceType interfaceType)
            throws PluginException {
        try {
            bridge.sendData(message, PayloadType.valueOf(encryptionMode.name()), connection(interfaceType));
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    @Override
    public String transceive(String command) throws PluginException {
        try {
            return bridge.dispatch(command);
        } catch (BridgeException e) {
            throw failure(e);
        }
    }

    // What the bridge reports, on to the SDK core.

    @Override
    public void onStateChanged(ConnectionType connection, InterfaceState state) {
        HardwareStatus status;
        switch (state) {
            case InterfaceStateInitDone:
                status = HardwareStatus.HW_ENABLED;
                break;
            case InterfaceStateEnabled:
                status = HardwareStatus.ACTIVATED;
                break;
            case InterfaceStateDisabled:
                status = HardwareStatus.DEACTIVATED;
                break;
            case InterfaceStateErrorNotSupported:
                status = HardwareStatus.NOT_SUPPORTED;
                break;
            case InterfaceStateErrorNotActivated:
                status = HardwareStatus.NOT_HW_ENABLED;
                break;
            default:
                return;
        }
        core.onResult(interfaceType(connection), status);
    }

    @Override
    public void onData(long serviceId, ProtocolType protocol, ConnectionType connection) {
        core.onTimeoutScheduled(serviceId, idMode(protocol), interfaceType(connection));
    }

    @Override
    public void onEvent(long serviceId, ProtocolType protocol, ConnectionType connection) {
        core.scheduleRetry(serviceId, idMode(protocol), interfaceType(connection));
    }

    /** A reader wrote the file: its listeners hear of it. */
    @Override
    public void notifyFileUpdate(FileId fileId, byte fileType, boolean ownerMatches, ConnectionType connection,
            UUID sessionId, int offset, int length) {
        try {
            SdkFile file = core.findCard(fileId);
            if (file != null) {
                core.getCardInfoBytes(file, interfaceType(connection), length, 0);
            }
        } catch (Exception ignored) {
            // a file the SDK does not know has no listeners to tell
        }
    }

    /** A reader read the file: its listeners hear of it. */
    @Override
    public void notifyFileRead(FileId fileId, ConnectionType connection, UUID sessionId) {
        try {
            SdkFile file = core.findCard(fileId);
            if (file != null) {
                core.readAsync(file, interfaceType(connection), 0, 0);
            }
        } catch (Exception ignored) {
            // a file the SDK does not know has no listeners to tell
        }
    }

    /** The reader's Tag 1 context is kept as an LC message for the backend. */
    @Override
    public boolean verifyResponse(byte[] context, ConnectionType connection, FileId fileId, UUID sessionId) {
        try {
            core.write(context, interfaceType(connection), new FileName(fileId.getProjectId(), fileId.getFileId()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void notifyData(byte[] data, ConnectionType connection, UUID sessionId) {
        core.decryptAsync(data, EncryptionMode.PLAIN, interfaceType(connection));
    }
}
