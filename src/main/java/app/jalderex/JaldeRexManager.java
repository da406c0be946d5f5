/*
 * Wraps one PluginSdkImpl core behind the ActiveInterface API as a process-wide singleton built
 * lazily by getInstance, which initialises the core with an application context and opens a
 * session. Public methods follow one shape: enterCall, guards (checkStarted in most,
 * checkRegistered for messaging, sync and RF switching, checkListener for listener registration),
 * conversion of app enums into SDK types, delegation to sdk, then exitCall in finally. Methods
 * declaring SdkException turn SdkCallException into it through ErrorMapper with an
 * operation-specific ResultCode; the rest report failures through an sdk notify method. File and
 * RF-interface activation and deactivation serialise on mutex.
 */
package app.jalderex;

import android.app.Service;
import android.content.Context;

import java.util.List;

import telmerex.sdk.core.PluginSdkImpl;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import sdk.api.ActiveInterface;

import sdk.device.EncryptionMode;
import sdk.device.FileDefaultMode;
import lc.sdk.rf.InterfaceType;

import sdk.listener.BaseListener;
import sdk.listener.BleListener;
import sdk.listener.FileListener;
import sdk.listener.InterfaceListener;
import sdk.listener.RegistrationListener;
import sdk.listener.ReaderListener;

import sdk.core.ContactChannel;
import sdk.core.DefaultSourceType;
import sdk.core.FileInfo;
import sdk.core.FileKeyFormat;
import sdk.core.FileStatus;
import sdk.core.ProximityTransport;
import sdk.core.PushProvider;
import sdk.core.ResultCode;
import sdk.core.SdkStatus;

import sdk.error.SdkException;

import sdk.model.RfInterfaces;

import lc.sdk.model.FileDefinitionIdentifier;
import lc.sdk.model.FileName;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.ResourceStatus;
import lc.sdk.model.SdkFile;

import app.filesync.model.NotificationChannel2;
import app.sdk.ErrorMapper;
import app.sdk.SdkFileInfo;

/**
 *    Plugin implementation, wrapper class for the SDK core
 *
 */
public class JaldeRexManager implements ActiveInterface {
    /**
     * Guards creation of instance in getInstance; static, so every caller in the process shares
     * the same lock.
     */
    private static final Object instanceLock = new Object();
    /**
     * volatile so a thread reading it outside the lock sees a fully constructed manager once
     * another thread has published it.
     */
    private static volatile ActiveInterface instance;
    /**
     * Set by getInstance before construction and kept for the life of the process; holds the
     * application context, or a Service when that yields null.
     */
    private static Context appContext;

    /**
     * Field initialisers run before the constructor body, so sdk is already non-null when the
     * constructor calls initialize on it.
     */
    private SdkCore sdk = new PluginSdkImpl();
    /**
     * Lock shared by the file and RF-interface activate/deactivate methods so those state changes
     * do not interleave between threads.
     */
    private final Object mutex;

    // private constructor
    private JaldeRexManager(Context appContext) throws SdkException {
        sdk.initialize(appContext);
        mutex = new Object();

        // A SdkCallException from startSession becomes an SdkException with GENERAL_ERROR, so
        // construction fails as a whole.
        try {
            sdk.startSession();
        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        }
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once built, and the second read
     * under instanceLock stops two threads from both constructing. The context is only examined on
     * the first successful call; later calls ignore it, even a null one.
     */
    public static ActiveInterface getInstance(Context context) throws SdkException {

        ActiveInterface tmp = instance;
        if (tmp == null) {
            synchronized (instanceLock) {
                tmp = instance;
                if (tmp == null) {

                    // A null context fails with GENERAL_ERROR before anything is stored.
                    if (context == null) {
                        sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Context is null, not valid");
                        SdkStatus result = ErrorMapper.fromResult(ResultCode.GENERAL_ERROR, status);
                        throw new SdkException(result);
                    }

                    // The application context is stored rather than the caller's, so the
                    // long-lived singleton keeps the process-wide context instead of a possibly
                    // short-lived one.
                    appContext = context.getApplicationContext();

                    // If that yields null and the caller is a Service, the Service itself is used;
                    // any other context then fails with GENERAL_ERROR below.
                    if (appContext == null && context instanceof Service)
                        appContext = context;

                    if (appContext == null) {
                        sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Context is null, not valid");
                        SdkStatus result = ErrorMapper.fromResult(ResultCode.GENERAL_ERROR, status);
                        throw new SdkException(result);
                    } else {
                        // Assigned only after the constructor returns; if it throws, instance
                        // stays null and the next getInstance call tries again.
                        tmp = instance = new JaldeRexManager(appContext);
                    }
                }
            }
        }

        return tmp;
    }

    /**
     * Empty hook run first by the public methods; its throws clause lets it refuse a call with
     * SdkCallException, which those methods already catch.
     */
    private void enterCall() throws SdkCallException {
    }

    /**
     * Paired with enterCall and run in finally blocks, so it runs on success and on every
     * exception path.
     */
    private void exitCall() {
        // currently empty
    }

    /**
     * Returns false for null; the limit is inclusive, so a length of exactly 200 is accepted and
     * 201 is rejected.
     */
    private boolean isValidMessageLength(byte[] lcMessage) throws SdkException {
        if (lcMessage == null) {
            return false;
        }

        int messageLength = lcMessage.length;

        return messageLength <= 200;
    }

    /**
     * Uses sdk.isReady as the started flag; callers fail with NOT_STARTED while it is false.
     */
    private void checkStarted() throws SdkCallException {
        if (!sdk.isReady()) {
            sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
            throw new SdkCallException(status, "SDK is not started. Call start(...) at least once.");
        }
    }

    /**
     * Treats sdk.hasPending as the registered state, the same value isRegistered returns; false
     * raises SDK_NOT_REGISTERED.
     */
    private void checkRegistered() throws SdkCallException {
        sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        if (!sdk.hasPending()) {
            throw new SdkCallException(status, "SDK is not registered.");
        }
    }

    /**
     * Rejects a null listener with WRONG_PARAMETER before it reaches the core.
     */
    private void checkListener(BaseListener listener) throws SdkCallException {
        if (listener == null) {
            sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "Listener is not valid");
            throw new SdkCallException(status, "Listener is not valid");
        }
    }

    @Override
    public void setToken(String token) {

        try {
            enterCall();
            checkStarted();

            sdk.setToken(token);

        } catch (SdkCallException e) {
            sdk.notifySuccess(e.getStatus());
        } finally {
            exitCall();
        }
    }

    @Override
    public boolean isRegistered() throws SdkException {
        try {
            enterCall();

            checkStarted();

            return sdk.hasPending();

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void startTask(String taskId, List<ProximityTransport> interfaces, ContactChannel messageMode, String message,
                          PushProvider tokenType) {

        try {
            enterCall();

            checkStarted();

            NotificationChannel2 notificationType;

            // SMS and EMAIL map directly; NONE and any other mode become
            // NotificationChannel2.NONE.
            switch (messageMode) {
                case NONE:
                    notificationType = NotificationChannel2.NONE;
                    break;
                case SMS:
                    notificationType = NotificationChannel2.SMS;
                    break;
                case EMAIL:
                    notificationType = NotificationChannel2.EMAIL;
                    break;
                default:
                    notificationType = NotificationChannel2.NONE;
                    break;
            }

            boolean ble = false;
            boolean nfcHce = false;

            // Collapses the list into two flags; duplicates and other transports are ignored.
            // Example: [BLE, BLE] gives ble=true, nfcHce=false; an empty list gives both false.
            for (ProximityTransport transport : interfaces) {
                if (transport == ProximityTransport.BLE) {
                    ble = true;
                }

                if (transport == ProximityTransport.NFC_HCE) {
                    nfcHce = true;
                }
            }

            RfInterfaces itfs = new RfInterfaces(ble, nfcHce);

            PushTokenType typ;

            // An unsupported push type replaces the converter's WRONG_PARAMETER status with a
            // GENERAL_ERROR one and returns before sdk.startTask; a null type passes through as
            // UNKNOWN.
            try {
                typ = convertPushType(tokenType);
            } catch (SdkCallException e) {
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unknown Push Token type");
                sdk.notifyListener(status);
                return;
            }

            sdk.startTask(taskId, message, typ, itfs, notificationType);

        } catch (SdkCallException e) {
            sdk.notifyListener(e.getStatus());
        } finally {
            exitCall();
        }
    }

    @Override
    public void activateFile(FileInfo handle) throws SdkException {
        synchronized (mutex) {
            try {
                enterCall();
                checkStarted();

                SdkFile sdkFile = convertFileHandle(handle);
                // The handle's cached flag is set to true only after this call returns without
                // exception; the cast requires an SdkFileInfo, otherwise a ClassCastException
                // escapes without mapping.
                sdk.disconnect(sdkFile);

                ((SdkFileInfo) handle).setCached(true);

            } catch (SdkCallException e) {
                // SdkCallException failures here carry ACTIVATE_FILE_FAILED instead of
                // GENERAL_ERROR.
                SdkStatus result = ErrorMapper.fromThrowable(ResultCode.ACTIVATE_FILE_FAILED, e);
                throw new SdkException(result);
            } finally {
                exitCall();
            }
        }
    }

    @Override
    public void unregister() {
        try {
            enterCall();
            checkStarted();

            sdk.resume();

        } catch (SdkCallException e) {
            sdk.notifyComplete(e.getStatus());
        } finally {
            exitCall();
        }
    }

    @Override
    public boolean isStarted() throws SdkException {
        try {
            enterCall();

            return sdk.isReady();

        } catch (Exception e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public boolean isRfInterfaceSupported(ProximityTransport rfInterface) throws SdkException {
        try {
            enterCall();
            checkStarted();

            RfInterfaces rfInterfaces = sdk.getCardInfo();

            // Answers from sdk.getCardInfo(). A transport without a case gives false instead of
            // the error that isRfInterfaceActive raises.
            switch (rfInterface) {
                case NFC_HCE:
                    return rfInterfaces.isHce();
                case BLE:
                    return rfInterfaces.isBle();
                default:
                    return false;
            }

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void set(boolean status) throws SdkException {
        try {
            enterCall();

            checkStarted();

            sdk.setDebug(status);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void synchronize() {
        try {
            enterCall();
            checkStarted();
            checkRegistered();

            sdk.open();
        } catch (SdkCallException e) {
            sdk.notifyError(e.getStatus());
        } finally {
            exitCall();
        }
    }

    @Override
    public void deactivateFile(FileInfo handle) throws SdkException {
        synchronized (mutex) {
            try {
                enterCall();
                checkStarted();

                SdkFile sdkFile = convertFileHandle(handle);

                sdk.setActive(sdkFile, false);

                ((SdkFileInfo) handle).setCached(false);

            } catch (SdkCallException e) {
                SdkStatus result = ErrorMapper.fromThrowable(ResultCode.DEACTIVATE_FILE_FAILED, e);
                throw new SdkException(result);
            } finally {
                exitCall();
            }
        }
    }

    @Override
    public void addFile(FileInfo handle, DefaultSourceType mode, boolean active) throws SdkException {
        try {
            enterCall();
            checkStarted();

            FileDefaultMode cached = convertFileDefault(mode);

            SdkFile sdkFile = convertFileHandle(handle);
            sdk.processTransaction(sdkFile, cached, active);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    /**
     * LC_PROJECT_DEFAULT becomes PROJECT_DEFAULT and MOBILE_APP_DEFAULT becomes GLOBAL_DEFAULT;
     * anything else throws WRONG_PARAMETER, which addFile maps to GENERAL_ERROR.
     */
    private FileDefaultMode convertFileDefault(DefaultSourceType mode) throws SdkCallException {
        FileDefaultMode cached;

        switch (mode) {
            case LC_PROJECT_DEFAULT:
                cached = FileDefaultMode.PROJECT_DEFAULT;
                break;

            case MOBILE_APP_DEFAULT:
                cached = FileDefaultMode.GLOBAL_DEFAULT;
                break;
            default:

                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new SdkCallException(status, "Unknown File Default mode");
        }
        return cached;
    }

    /**
     * Accepts only BLE and NFC_HCE (as HCE); other transports throw WRONG_PARAMETER, which each
     * caller maps to its own ResultCode.
     */
    private InterfaceType convertRfInterface(ProximityTransport rfInterface) throws SdkCallException {
        InterfaceType type;

        switch (rfInterface) {
            case BLE:
                type = InterfaceType.BLE;
                break;

            case NFC_HCE:
                type = InterfaceType.HCE;
                break;
            default:
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "RF interface not supported");
                throw new SdkCallException(status, "RF interface not supported");
        }

        return type;
    }


    /**
     * Chooses the lookup by handle state: an active handle is found by timestamp and hash, a
     * requested one is created from timestamp and file id, and a null handle or one that is
     * neither gives FILE_INVALID. Any Exception in the block, these included, is rewrapped by
     * ErrorMapper.fromThrowable with GENERAL_ERROR.
     */
    private SdkFile convertFileHandle(FileInfo handle) throws SdkException {
        SdkFile sdkFile;

        try {
            if (handle == null) {
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.FILE_INVALID, "File not valid");
                SdkStatus result = ErrorMapper.fromResult(ResultCode.GENERAL_ERROR, status);
                throw new SdkException(result);
            } else {
                // isActive is checked before isRequested, so a handle reporting both is looked up
                // rather than created.
                if (handle.isActive()) {
                    FileName fileName = new FileName(handle.getTimestamp(), handle.getHash());
                    sdkFile = sdk.getFile(fileName);
                } else {
                    if (handle.isRequested()) {
                        FileDefinitionIdentifier fdi = new FileDefinitionIdentifier(handle.getTimestamp(), handle.getFileId());
                        sdkFile = sdk.createApplication(fdi);
                    } else {
                        sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.FILE_INVALID, "File not valid");
                        SdkStatus result = ErrorMapper.fromResult(ResultCode.GENERAL_ERROR, status);
                        throw new SdkException(result);
                    }
                }
            }
        } catch (Exception exc) {
            SdkStatus status = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, exc);
            throw new SdkException(status);
        }

        return sdkFile;
    }

    @Override
    public List<FileInfo> listCards() throws SdkException {
        try {
            enterCall();
            checkStarted();

            return sdk.listCards();

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public List<FileInfo> listFiles(FileStatus status) throws SdkException {
        try {
            enterCall();
            checkStarted();
            ResourceStatus state = convertFileStatus(status);
            return sdk.listMedia(state);
        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public boolean isRfInterfaceActive(ProximityTransport transport) throws SdkException {
        try {
            enterCall();
            checkStarted();

            InterfaceType interfaceType = convertRfInterface(transport);
            return sdk.isEnabled(interfaceType);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void activateRfInterface(ProximityTransport rfInterface) throws SdkException {
        synchronized (mutex) {
            try {
                enterCall();
                checkStarted();
                checkRegistered();

                InterfaceType interfaceType = convertRfInterface(rfInterface);

                sdk.transmitCommand(interfaceType);

            } catch (SdkCallException e) {
                SdkStatus result = ErrorMapper.fromThrowable(ResultCode.ACTIVATE_RF_INTERFACE_FAILED, e);
                throw new SdkException(result);
            } finally {
                exitCall();
            }
        }
    }

    @Override
    public void deactivateRfInterface(ProximityTransport rfInterface) throws SdkException {
        synchronized (mutex) {
            try {
                enterCall();
                checkStarted();
                checkRegistered();

                InterfaceType interfaceType = convertRfInterface(rfInterface);

                sdk.deactivateInterface(interfaceType);

            } catch (SdkCallException e) {
                SdkStatus result = ErrorMapper.fromThrowable(ResultCode.DEACTIVATE_RF_INTERFACE_FAILED, e);
                throw new SdkException(result);
            } finally {
                exitCall();
            }
        }
    }

    @Override
    public void registerReaderListener(ReaderListener readerListener) throws SdkException {
        try {
            enterCall();
            checkListener(readerListener);

            sdk.registerEvent(readerListener);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void addInterfaceListener(InterfaceListener interfaceListener) throws SdkException {
        try {
            enterCall();
            checkListener(interfaceListener);

            sdk.addListener(interfaceListener);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void registerLcMessageListener(RegistrationListener lcMessageListener) throws SdkException {
        try {
            enterCall();
            checkListener(lcMessageListener);

            sdk.addCallback(lcMessageListener);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void start(long mobileAppId, String username, String password, String serverUrl) throws SdkException {
        try {
            enterCall();

            sdk.start(mobileAppId, username, password, serverUrl);
        } catch (NullPointerException | SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void sendLcMessage(byte[] lcMessage, FileKeyFormat mode, ProximityTransport transport) throws SdkException {
        try {
            enterCall();
            checkStarted();
            checkRegistered();

            EncryptionMode encryptionMode;

            switch (mode) {
                case PLAIN:
                    encryptionMode = EncryptionMode.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    encryptionMode = EncryptionMode.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default:
                    sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "LC message mode is not supported");
                    SdkStatus result = ErrorMapper.fromResult(ResultCode.LC_MESSAGE_SEND_FAILED, status);
                    throw new SdkException(result);
            }

            if (lcMessage == null) {
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "LC message must not be null");
                SdkStatus result = ErrorMapper.fromResult(ResultCode.LC_MESSAGE_SEND_FAILED, status);
                throw new SdkException(result);
            }

            // Copies the caller's array so the bytes checked for length are the same bytes handed
            // to the core, even if the caller changes its array meanwhile.
            byte[] messageCopy = lcMessage.clone();

            // Applied to the copy; exceeding the limit stops the send before the transport is
            // converted.
            if (!isValidMessageLength(messageCopy)) {
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                SdkStatus result = ErrorMapper.fromResult(ResultCode.LC_MESSAGE_SEND_FAILED, status);
                throw new SdkException(result);
            }

            InterfaceType interfaceType = convertRfInterface(transport);

            // The copy, mode and converted interface go to sdk.decrypt as the final step.
            sdk.decrypt(messageCopy, encryptionMode, interfaceType);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.LC_MESSAGE_SEND_FAILED, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void addFileListener(FileListener openMediaListener) throws SdkException {
        try {
            enterCall();
            checkListener(openMediaListener);

            sdk.removeListener(openMediaListener);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    @Override
    public void registerBleListener(BleListener bleListener) throws SdkException {
        try {
            enterCall();
            checkListener(bleListener);

            sdk.registerCallback(bleListener);

        } catch (SdkCallException e) {
            SdkStatus result = ErrorMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
            throw new SdkException(result);
        } finally {
            exitCall();
        }
    }

    /**
     * Maps each named FileStatus to the matching lowercase ResourceStatus; any other value becomes
     * unknown, while a null status throws NullPointerException from the switch.
     */
    private ResourceStatus convertFileStatus(FileStatus mediaStatus) {
        switch (mediaStatus) {

            case DEPLOY_IN_PROGRESS:
                return ResourceStatus.deploy_in_progress;
            case REMOVE_IN_PROGRESS:
                return ResourceStatus.remove_in_progress;
            case REMOVED:
                return ResourceStatus.removed;
            case REQUEST_ADD:
                return ResourceStatus.request_add;
            case REQUEST_REMOVE:
                return ResourceStatus.request_remove;
            case REJECTED:
                return ResourceStatus.rejected;
            case AVAILABLE:
                return ResourceStatus.available;
            case DEPLOYED:
                return ResourceStatus.deployed;
            default:
                return ResourceStatus.unknown;
        }
    }

    /**
     * null becomes UNKNOWN, GCM and FCM map across, and any other provider throws WRONG_PARAMETER,
     * which startTask replaces with its own status.
     */
    private PushTokenType convertPushType(PushProvider tokenType) throws SdkCallException {
        if (tokenType == null) {
            return PushTokenType.UNKNOWN;
        }

        switch (tokenType) {
            case GCM:
                return PushTokenType.GCM;

            case FCM:
                return PushTokenType.FCM;

            default:
                sdk.model.SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new SdkCallException(status, "Unknown Push Type");
        }
    }
}
