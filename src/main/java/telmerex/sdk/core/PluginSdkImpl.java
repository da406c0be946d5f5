/*
 * Coordinates an SDK core that sits between a hardware plugin, local storage, a backend client and
 * app listeners. startSession builds the dispatcher, managers and backend client; start then
 * creates the plugin and storage, restores any persisted registration and configures the backend,
 * so initialize, startSession and start must run in that order before most other calls. Most
 * methods forward to one collaborator and rewrap its checked exception as an SdkCallException
 * carrying the same status, while plugin and backend callbacks are passed on to listeners through
 * the dispatcher. Registration data captured by startTask and notifyFailure is later consumed by
 * notifyProgress, which wipes and rewrites persisted state. The syncRunning, forceSync and
 * dataChanged flags tie open and notifyError together.
 */
package telmerex.sdk.core;

import app.files.FileManager;
import app.files.FileManagerException;
import app.filesync.model.FileRecord;
import app.filesync.model.NotificationChannel2;
import app.storage.StorageException;
import app.storage.StorageManager;
import backend.BackendClient;
import backend.BackendException;
import plugin.PluginKey;
import sdk.device.CardIdMode;
import sdk.device.DeviceInfo;
import sdk.device.EncryptionMode;
import sdk.device.FileDefaultMode;
import sdk.device.HardwareStatus;
import lc.sdk.rf.InterfaceType;
import deviceinfo.DeviceInfoException;
import deviceinfo.DeviceInfoManager;
import dispatch.EventDispatcher;
import sdk.plugin.PluginErrorCode;
import interfaces.InterfaceException;
import interfaces.InterfaceManager;
import lc.sdk.model.DeviceRole;
import lc.sdk.model.EndpointType;
import lc.sdk.model.FileDefinitionIdentifier;
import lc.sdk.model.FileName;
import lc.sdk.model.LcMessage;
import lc.sdk.model.OsType;
import lc.sdk.model.Priority;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.ResourceStatus;
import lc.sdk.model.SdkFile;
import lc.sdk.model.SubFile;
import lcmessage.LcMessageException;
import lcmessage.LcMessageManager;
import sdk.listener.BleListener;
import sdk.listener.FileListener;
import sdk.listener.InterfaceListener;
import sdk.listener.RegistrationListener;
import sdk.listener.ReaderListener;
import plugin.PluginException;
import plugin.PluginInterface;
import pluginimpl.PluginImpl;
import remote.BackendImpl;
import sdk.core.FileInfo;
import sdk.core.PriorityLevel;
import sdk.model.FileId;
import sdk.model.RfInterfaces;
import sdk.model.SdkStatus;
import sdk.model.SecurityCategory;

import android.content.Context;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class PluginSdkImpl implements SdkCore {

    /**
     * Created only in startSession, so any notify or add call made before startSession fails with
     * a NullPointerException.
     */
    private EventDispatcher listenerNotifier;
    /**
     * Built only on the first successful start, together with storage.
     */
    private PluginInterface plugin;
    private DeviceInfoManager deviceInfoManager;
    private InterfaceManager interfaceManager;
    private FileManager fileManager;
    private BackendClient backend;
    private StorageManager storage;
    private LcMessageManager lcMessageManager;
    /**
     * Set by notifyFailure and cleared to null by notifyListener and notifyProgress. getFirmware
     * rejects only null, so the initial value passes through it.
     */
    private String pendingRegistration = "";
    /**
     * pendingInterfaces and storedInterfaces are captured by startTask, handed to storeInstance by
     * notifyProgress, and nulled only after that succeeds.
     */
    private RfInterfaces pendingInterfaces = null;
    private RfInterfaces storedInterfaces = null;
    /**
     * Captured by startTask for notifyProgress. Unlike the interface fields, these two are not
     * cleared once registration finishes.
     */
    private String pushToken = null;
    private PushTokenType pushTokenType = null;
    /**
     * Set by open just before backend.sync and cleared only in notifyError. While it is true, open
     * returns right after pushing device info.
     */
    private boolean syncRunning = false;
    /**
     * One-shot flag that carries dataChanged into a single backend.sync call. notifyError resets
     * it.
     */
    private boolean forceSync = false;
    /**
     * Set by sendPacketRaw. While it is true, sendDeviceInfo saves locally but skips the backend
     * push. notifyCancel clears it on every path.
     */
    private boolean allowDeviceInfo = false;
    /**
     * setToken forwards the token to the backend only while this is true. notifyFailure sets it,
     * and notifyListener and notifyProgress clear it.
     */
    private boolean registrationPending = false;
    /**
     * Raised by checkMetaData, or by a failed forced sync in notifyError. open consumes it.
     */
    private boolean dataChanged = false;
    /**
     * Passed to backend.setCertificates and not reassigned in this class.
     */
    private boolean backendBuilt = true;
    /**
     * In-memory copy of the registration flag. storeRegistered updates it only after storage
     * succeeds, and hasPending returns it.
     */
    private boolean registered = false;

    /**
     * Set only at the end of a start call that did not throw, so a failed start repeats the
     * one-time setup on the next call.
     */
    private boolean started = false;
    /**
     * Holds the last failure from setCallback until getConfig hands it out once.
     */
    private FileManagerException pendingException = null;
    /**
     * One permit. clearCache takes it with a timeout and pause releases it.
     */
    private Semaphore semaphore = new Semaphore(1);
    private Context context = null;
    /**
     * Returned by getToken and written into each stored LC message by write. It is reset to empty
     * by cleanUp and by restoreStoredState when nothing is stored.
     */
    private String pendingSerial = "";
    /**
     * Loaded from the stored timestamp. It is used as the identifier for write and for enabling or
     * disabling interfaces.
     */
    private long lastUpdate = 0;
    /**
     * The mobileAppId from the latest start call, later passed to backend registration and to
     * storeInstance.
     */
    private long initializationTime = 0;

    @Override
    public synchronized void initialize(Context context) {
        // The context must be set before start, because the plugin and the StorageManager are both
        // constructed from it.
        this.context = context;
    }

    @Override
    public String getName() {
        // This fixed string is also sent to the backend in startSession and, encoded, to the
        // plugin in configurePlugin.
        return "2.4.5.0";
    }

    public void loadFilesFromStorage() throws SdkCallException {
        try {
            // Reloads the file manager's in-memory list from persisted data. restoreStoredState
            // calls it for a registered device.
            fileManager.reload();
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while loading files from storage", e);
        }
    }

    public void loadSettings() throws SdkCallException {
        try {
            // Only lastUpdate changes here. storeMobileAppId writes the same stored value through
            // setTimeMillis.
            lastUpdate = storage.getTimestamp();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while loading settings from storage", e);
        }
    }

    @Override
    public void sendRequest(LcMessage message) throws SdkCallException {
        try {
            // The LC message is persisted through the storage's card-settings entry. No other
            // collaborator is involved.
            storage.setCardSettings(message);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while store LC Message");
        }
    }

    @Override
    public void setListener(PriorityLevel priority) throws SdkCallException {
        Priority pluginPriority;
        // Maps the public priority enum to the plugin's Priority. Only a constant outside these
        // four cases reaches default, which fails with WRONG_PARAMETER before anything is stored.
        switch (priority) {
            case HIGH:
                pluginPriority = Priority.high;
                break;
            case MEDIUM:
                pluginPriority = Priority.medium;
                break;
            case LOW:
                pluginPriority = Priority.low;
                break;
            case ULTRALOW:
                pluginPriority = Priority.ultralow;
                break;
            default:
                final SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER,
                        "Unknown value " + priority);
                throw new SdkCallException(status, "Error while setting BLE output power");
        }

        try {
            // The priority is persisted even when BLE is absent, and configurePlugin re-applies it
            // to the plugin on the next start.
            storage.setBleConnectionType(pluginPriority);
            if (interfaceManager.hasInterface(InterfaceType.BLE)) {
                plugin.setValue(PluginKey.POWER_LEVEL, pluginPriority.toString());
            }
        } catch (PluginException | StorageException | InterfaceException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting BLE output power", e);
        }
    }

    @Override
    public void notifyListener(SdkStatus status) {
        // Used as the failure path of startTask. It drops any pending registration so that
        // setToken and getFirmware stop accepting it.
        registrationPending = false;
        pendingRegistration = null;
        listenerNotifier.notifyRegistered(status);
    }

    @Override
    public void write(byte[] data, InterfaceType interfaceType, FileName targetFileIdentifier) throws
            SdkCallException {
        try {
            // Stores the message as coming from the host role, tagged with the stored timestamp
            // and the current token from pendingSerial.
            lcMessageManager.storeMessage(DeviceRole.HOST, EndpointType.LCPROJ,
                    targetFileIdentifier, lastUpdate, getToken(), interfaceType, data);
        } catch (LcMessageException e) {
            throw new SdkCallException(e.getStatus(), "Error while store LC message from reader");
        }
    }

    @Override
    public void registerEvent(ReaderListener lcMessageCallback) {
        // Adds the callback to the dispatcher's reader listeners.
        listenerNotifier.addReaderListener(lcMessageCallback);
    }

    @Override
    public List<FileInfo> listCards() throws SdkCallException {
        try {
            return fileManager.getFileInfos();
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting files", e);
        }
    }

    public String getStoredSettings() throws SdkCallException {
        try {
            return storage.getRegistrationId();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void notifyProgress(SdkStatus status, String data) throws SdkCallException {
        try {
            // storeInstance runs cleanUp first and then rewrites every stored value. The pending
            // fields are cleared only if all of it succeeds.
            storeInstance(initializationTime, pendingRegistration, pushToken,
                    pushTokenType, storedInterfaces, pendingInterfaces, data);
            pendingRegistration = null;
            pendingInterfaces = null;
            storedInterfaces = null;
            registrationPending = false;

        } catch (SdkCallException e) {
            // Replacing status here means the finally block reports the storage failure instead of
            // the caller's original status.
            status = e.getStatus();
            throw new SdkCallException(e.getStatus(), "Error while finishing registration", e);
        } finally {
            // Deregistration listeners are notified on both success and failure.
            listenerNotifier.notifyDeregistered(status);
        }
    }

    @Override
    public void readAsync(SdkFile file, InterfaceType interfaceType, long timeout, long window)
            throws SdkCallException {
        // Passed straight to the dispatcher, and readAsync does not touch the plugin itself.
        listenerNotifier.notifyTagUpdated(file, interfaceType, timeout, window);
    }

    @Override
    public void getCardInfoBytes(SdkFile file, InterfaceType interfaceType, long timeout,
                                 long window) throws SdkCallException {
        // Forwards to the dispatcher's tag-status notification with the same timing arguments.
        listenerNotifier.notifyTagStatus(file, interfaceType, timeout, window);
    }

    @Override
    public ArrayList<SdkFile> getCards() throws SdkCallException {
        try {
            // Reads the stored application list rather than the file manager's in-memory list that
            // getCardList returns.
            return storage.getApplications();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while loading files from storage", e);
        }
    }

    public String getStoredDeviceId() throws SdkCallException {
        try {
            // Reads the stored pairing token, which is the same value getStoredSerial returns.
            // configureDeviceId pushes it to the plugin as DEVICE_ID.
            return storage.getPairingToken();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public SecurityCategory getReader() {
        // Reads the security level without wrapping errors, unlike getSecurityCategory, which
        // reads the separate protection level.
        return storage.getSecurityLevel();
    }

    @Override
    public SecurityCategory getSecurityCategory() throws SdkCallException {
        try {
            return storage.getProtectionLevel();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error getting security category", e);
        }
    }

    @Override
    public List<SdkFile> getCardList() throws SdkCallException {
        try {
            return fileManager.getFiles();
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public String getFirmware() throws SdkCallException {
        // Null here means notifyListener or notifyProgress has already consumed the pending
        // registration.
        if (pendingRegistration == null) {
            final SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR,
                    "No pending registration found");
            throw new SdkCallException(status, "No pending registration found");
        }
        return pendingRegistration;
    }

    @Override
    public void writeAsync(SubFile action, SdkFile file, InterfaceType interfaceType,
                           long timeout, long window) throws SdkCallException {
        listenerNotifier.notifyTagTransactionStart(action, file, interfaceType, timeout, window);
    }

    @Override
    public void disconnect(SdkFile file) throws SdkCallException {
        try {
            // Forwards to the file manager's activateFile for the given file.
            fileManager.activateFile(file);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while activate file " + file, e);
        }
    }

    @Override
    public void onResult(InterfaceType interfaceType, HardwareStatus result) {
        // The interface manager records the new hardware state before listeners are told about it.
        interfaceManager.setHardwareState(interfaceType, result);
        listenerNotifier.notifyHardwareState(interfaceType, result);
    }

    @Override
    public void onDataReceived(EncryptionMode encryptionMode, InterfaceType interfaceType) {
        // Forwards the card-state change with its encryption mode to listeners.
        listenerNotifier.notifyCardStateChanged(encryptionMode, interfaceType);
    }

    public void storeData(String registrationId) throws SdkCallException {
        try {
            // storeInstance passes the registration response data here, and it is persisted as the
            // session key.
            storage.setSessionKey(registrationId);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while store data", e);
        }
    }

    public void configurePlugin() throws SdkCallException {
        try {
            // Re-applies the persisted priority and counter to the plugin during start. Both are
            // pushed only when the interface manager reports BLE, while the SDK version is pushed
            // on every call.
            final Priority priority = storage.getBleConnectionType();
            if (interfaceManager.hasInterface(InterfaceType.BLE)) {
                plugin.setValue(PluginKey.POWER_LEVEL, priority.toString());
            }

            final int rssi = storage.getCounter();
            if (interfaceManager.hasInterface(InterfaceType.BLE)) {
                plugin.setValue(PluginKey.RSSI, Integer.toString(rssi));
            }

            plugin.setValue(PluginKey.SDK_VERSION, getSdkVersionEncoded());

        } catch (PluginException | StorageException | InterfaceException e) {
            throw new SdkCallException(e.getStatus(), "Error while configure plugin", e);
        }

    }

    @Override
    public void stop() throws SdkCallException {

        try {
            // Marks stored LC messages as pending in the message manager.
            lcMessageManager.markPending();
        } catch (LcMessageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while mark LC messages pending");
        }
    }

    @Override
    public void selectCard(SdkFile file) throws SdkCallException {
        try {
            // Asks the file manager to restart the given file.
            fileManager.restartFile(file);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while resetting file states" + file, e);
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Synchronized on this instance, like start, so a caller never sees started flip halfway
        // through a start call.
        return started;

    }

    @Override
    public void registerCallback(BleListener bleCallback) {
        // Adds the BLE callback to the dispatcher as a tag listener.
        listenerNotifier.addTagListener(bleCallback);
    }

    @Override
    public List<FileInfo> listMedia(ResourceStatus state) throws SdkCallException {
        try {
            // Returns only the file infos that the file manager holds in the given state.
            return fileManager.getFileInfosInState(state);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public void startSession() throws SdkCallException {
        try {
            // Calling this again replaces every manager and the dispatcher, so listeners added to
            // the previous dispatcher are no longer reached through this object.
            listenerNotifier = new EventDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new InterfaceManager(this);
            deviceInfoManager = new DeviceInfoManager(this);
            lcMessageManager = new LcMessageManager(this);
            backend = new BackendImpl();
            // Registers this object as the backend's listener, which lets backend callbacks come
            // back into the notify methods here.
            backend.setListener(this);
            backend.setSdkVersion(getName());
        } catch (BackendException e) {
            throw new SdkCallException(e.getStatus(), "Error while initialize the SDK", e);
        }
    }

    public void flushEvents() {
        // open calls this once backend.sync returns without an exception.
        listenerNotifier.notifySessionEnded();
    }

    @Override
    public void onReady() {
        // Forwards the ready event to listeners.
        listenerNotifier.notifyReady();
    }

    @Override
    public List<app.filesync.model.FileInfo> getEvents() throws SdkCallException {
        try {
            // Returns the filesync model's FileInfo type, not the sdk.core FileInfo used by
            // listCards.
            return fileManager.getFileDescriptors();
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting file info");
        }
    }

    @Override
    public boolean selectCard(long cardIdentifier, CardIdMode mode, InterfaceType interfaceType)
            throws SdkCallException {
        try {
            // Calls plugin.deactivateInterface and returns the plugin's boolean result as is.
            return plugin.deactivateInterface(cardIdentifier, mode, interfaceType);
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while deactivate the interface", e);
        }
    }

    @Override
    public boolean activateCard(long cardIdentifier, CardIdMode mode, InterfaceType interfaceType)
            throws SdkCallException {
        try {
            // Returns the plugin's own result for the activation.
            return plugin.activateInterface(cardIdentifier, mode, interfaceType);
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while activate the interface", e);
        }
    }

    public void storeOsType(OsType osType) throws SdkCallException {
        try {
            // The OS type is persisted through the storage's device-status entry, which
            // getSettingsStore reads back.
            storage.setDeviceStatus(osType);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public void addCallback(RegistrationListener registrationCallback) {
        // Adds the callback to the dispatcher's registration listeners.
        listenerNotifier.addRegistrationListener(registrationCallback);
    }

    @Override
    public void setActive(SdkFile file, boolean active) throws SdkCallException {
        try {
            // The active flag is passed unchanged to the file manager's deactivateFile.
            fileManager.deactivateFile(file, active);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while deactivate file " + file, e);
        }
    }

    public void sendStoredDeviceInfo() throws SdkCallException {
        // Re-sends the stored device info through sendDeviceInfo, so the validity check and the
        // allowDeviceInfo gate still apply.
        sendDeviceInfo(getStatus());
    }

    @Override
    public void scheduleRetry(long cardIdentifier, CardIdMode mode, InterfaceType interfaceType) {
        // Forwards the card identifier and mode to listeners as a transaction result.
        listenerNotifier.notifyTransactionResult(cardIdentifier, mode, interfaceType);
    }

    @Override
    public String getState() throws SdkCallException {
        try {
            // Reads the stored session id.
            return storage.getSessionId();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while getting the SDK version from storage", e);
        }
    }

    @Override
    public void setCallback(FileRecord fileDescriptor) throws SdkCallException {
        try {
            fileManager.addFile(fileDescriptor);
        } catch (FileManagerException e) {
            // The failure is kept in pendingException so getConfig can return it once, even after
            // this exception has been handled.
            pendingException = e;
            throw new SdkCallException(e.getStatus(),
                    "Error while handling file update from server");
        }
    }

    public void checkFiles() throws SdkCallException {
        try {
            // Walks the file manager's files and asks the plugin whether each one is still
            // allowed. Files without an identifier are skipped. A disallowed file, or one the
            // plugin reports as FILE_NOT_FOUND, is marked for removal, and any other plugin error
            // ends the whole check.
            for (SdkFile sdkFile : fileManager.getFiles()) {
                if (!sdkFile.hasFileIdentifier()) {
                    continue;
                }
                FileName filename = sdkFile.getFileIdentifier();
                FileId fileId = new FileId(filename.getProjectId(),
                        filename.getFileId());
                try {
                    boolean available = plugin.getFileStatus(fileId).isAllowed();
                    if (!available) {
                        fileManager.markForRemoval(sdkFile);
                    }
                } catch (PluginException e) {
                    if (e.getStatus().getReason().getCode() == PluginErrorCode.FILE_NOT_FOUND
                            .getCode()) {
                        fileManager.markForRemoval(sdkFile);
                        continue;
                    }
                    // Only the status is copied into the new exception, and the outer catch then
                    // wraps it into an SdkCallException.
                    throw new PluginException(e.getStatus());
                }

            }
        } catch (FileManagerException | PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while checking files ", e);
        } catch (Exception e) {
            final SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                    "Error", e);
            throw new SdkCallException(status, "Error while checking files", e);
        }
    }

    public void checkMetaData() throws SdkCallException {
        boolean reset = false;
        try {
            // The loop stops at the first plugin file the file manager cannot resolve. For
            // example, with three plugin file ids where the second is unknown, the third is never
            // looked up.
            ArrayList<FileId> fileIds = plugin.getFileIds();
            for (FileId fileId : fileIds) {
                try {
                    fileManager.getFileByFilename(fileId);
                } catch (FileManagerException e) {
                    reset = true;
                    break;
                }
            }
            // A plugin file unknown to the file manager forces a full sync on the next open()
            if (reset) {
                dataChanged = true;
            }
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while checking meta data ", e);
        } catch (Exception e) {
            final SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                    "Error", e);
            throw new SdkCallException(status, "Error while checking meta data", e);
        }
    }

    @Override
    public RfInterfaces getCardInfo() throws SdkCallException {
        try {
            // Asks the plugin which RF interfaces it supports, so the plugin must already exist.
            // start, resumeWithInterfaces and startTask all depend on this.
            return plugin.getSupportedInterfaces();
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while the supported interfaces from plugin", e);
        }
    }

    @Override
    public RfInterfaces getStoredInterfaces() throws SdkCallException {
        try {
            // Reads the persisted supported-interface flags written by storeSupportedInterfaces.
            return storage.getSdkFlags();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while the supported interfaces from storage", e);
        }
    }

    public void storeStoredData(String registrationId) throws SdkCallException {
        try {
            // pendingSerial is set before the storage write, so the in-memory token changes even
            // when setName throws.
            pendingSerial = registrationId;
            storage.setName(registrationId);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while store data", e);
        }
    }

    @Override
    public JSONArray readLog() throws SdkCallException {
        try {
            // Returns the message manager's pending LC messages as a JSON array.
            return lcMessageManager.getPendingMessages();
        } catch (LcMessageException e) {
            throw new SdkCallException(e.getStatus(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public void setDebug(boolean enabled) throws SdkCallException {
        // Passes the debug flag to the interface manager.
        interfaceManager.setDebugMode(enabled);
    }

    public void clearDeviceInfoCache() throws SdkCallException {
        // Resets the device-info manager's cached state. storeInstance calls this right after
        // cleanUp.
        deviceInfoManager.reset();
    }

    @Override
    public boolean isStarted() throws SdkCallException {
        // Reports whether the interface manager is active, which is separate from the started flag
        // that isReady returns.
        return interfaceManager.isActive();
    }

    @Override
    public void clearCache() throws SdkCallException {
        try {
            // Waits up to 5000 ms for the single permit, which stays held until pause releases it.
            // The timeout exception thrown inside this try is caught by the catch below and
            // rewrapped, as is an interruption of the wait.
            boolean acquired = semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
            if (!acquired) {
                final SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error");
                throw new SdkCallException(status,
                        "Error while acquire lock for plugin operation ");

            }
        } catch (Exception e) {
            final SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                    "Error", e);
            throw new SdkCallException(status,
                    "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public FileManagerException getConfig() {
        // Hands out the stored failure once: a second call without a new setCallback failure
        // returns null.
        FileManagerException initError = pendingException;
        pendingException = null;
        return initError;
    }

    @Override
    public void notifyError(SdkStatus status) {
        // For example, a forced sync that fails sets dataChanged again, so the next open forces
        // another full sync. A failed unforced sync does not.
        if (!status.isOk() && forceSync) {
            dataChanged = true;
        }
        forceSync = false;
        syncRunning = false;
        // Both sync flags are cleared before listeners hear the result, whatever the status.
        listenerNotifier.notifySyncComplete(status);
    }

    @Override
    public SdkFile getFile(FileName fileIdentifier) throws SdkCallException {
        try {
            // Looks the file up by FileName, unlike findCard, which uses a FileId.
            return fileManager.getFileByFileName(fileIdentifier);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while getting file " + fileIdentifier, e);
        }
    }

    @Override
    public void notifySuccess(SdkStatus status) {
        // Forwards the status to listeners as a deregistration.
        listenerNotifier.notifyDeregistered(status);
    }

    public void storeRegistered(boolean registered) throws SdkCallException {
        try {
            // The in-memory flag follows storage only when setLocked succeeds.
            storage.setLocked(registered);
            this.registered = registered;
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting stored data", e);
        }
    }

    @Override
    public void addListener(InterfaceListener fileSystemCallback) {
        listenerNotifier.addSessionListener(fileSystemCallback);
    }

    public void cleanUp() throws SdkCallException {
        try {
            // Clears files, interfaces, the plugin and stored data, then reopens the database with
            // the security level that storage reports after clearing. Only storage and plugin
            // failures are wrapped here.
            fileManager.clear();
            interfaceManager.reset();
            registered = false;
            pendingSerial = "";
            plugin.reset();
            storage.clearData();
            storage.openDatabase(storage.getSecurityLevel());
        } catch (StorageException | PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while clean up", e);
        }
    }

    @Override
    public void open() {
        try {
            try {
                // Pending device info is pushed on every call, even when a sync is already
                // running. A failed push does not stop the sync.
                deviceInfoManager.sendToBackend();
            } catch (DeviceInfoException ignored) {
                //Ignore
            }

            if (syncRunning) {
                return;
            }

            // dataChanged is converted into a single forced sync and cleared, so a later open is
            // unforced unless something raises the flag again.
            if (dataChanged) {
                forceSync = true;
                dataChanged = false;
            }

            syncRunning = true;
            backend.sync(forceSync);
            flushEvents();

        } catch (BackendException e) {
            // A backend failure goes through notifyError, which clears syncRunning so a later open
            // can try again.
            notifyError(e.getStatus());
        }
    }

    private void sendCurrentDeviceInfo() {
        try {
            // Forces a send of the current device info. Every exception, including an invalid-info
            // rejection, is discarded.
            DeviceInfo deviceInfo = getSettings();
            deviceInfo.setForceSend(true);
            sendDeviceInfo(deviceInfo);
        } catch (Exception ignored) {
            //Ignore
        }
    }

    public void storePushTokenType(PushTokenType pushTokenType) throws SdkCallException {
        try {
            // Persists the push provider type.
            storage.setPushProvider(pushTokenType);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting push token", e);
        }
    }

    public void configureDeviceId() throws SdkCallException {
        try {
            // Pushes the stored pairing token to the plugin under the DEVICE_ID key.
            plugin.setValue(PluginKey.DEVICE_ID, getStoredDeviceId());
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while configure plugin", e);
        }
    }

    public void storePushToken(String pushToken) throws SdkCallException {
        try {
            // Persists the push token.
            storage.setPushToken(pushToken);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting push token", e);
        }
    }

    public void configureBackend(String apiKey, String url, String signKey)
            throws SdkCallException {
        try {
            // The certificates are chosen before setBackendUrl runs, so they follow the server URL
            // the backend held before this call.
            backend.setSecret(signKey);
            backend.setCertificates(backendBuilt, getCertificates());
            backend.setAppId(apiKey);
            backend.setBackendUrl(url);
        } catch (BackendException e) {
            throw new SdkCallException(e.getStatus(), "Error while configure backend", e);
        }
    }

    /**
     * Picks the certificate set from the backend's current host. A host matching the pattern
     * case-insensitively (one of three fixed labels before a fixed domain, with any number of
     * leading labels and an optional trailing dot) gets production certificates. Any other host,
     * or a URL that does not parse, gets non-production ones. A storage failure yields an empty
     * array instead of an exception.
     */
    private Certificate[] getCertificates() {
        boolean isProd = false;
        try {
            String domain = new URL(backend.getServerUrl()).getHost();
            Pattern regex =
                    Pattern.compile("(?i)^(.+?\\.)*(api|developer|www)\\.mobilebackend\\.example\\.?$");
            isProd = regex.matcher(domain).matches();
        } catch (Exception ignored) {
            //Ignore
        }

        Certificate[] certs;

        try {
            certs = isProd ? storage.getProductionCertificates() :
                    storage.getNonProductionCertificates();
        } catch (StorageException e) {
            certs = new Certificate[0];
        }
        return certs;
    }


    public void storeSecurityCategory(SecurityCategory category) throws SdkCallException {
        try {
            // Persists the security level. storeInstance calls this with the level it has just
            // read back from storage.
            storage.setSecurityLevel(category);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error getting security category", e);
        }
    }

    public void storeMobileAppId(long mobileAppId) throws SdkCallException {
        try {
            // Ignored while registered, so after registration lastUpdate keeps its stored value.
            // storeInstance runs cleanUp first, which clears registered and lets this write go
            // through.
            if (!hasPending()) {
                storage.setTimeMillis(mobileAppId);
                lastUpdate = mobileAppId;
            }
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error storing mobile app id", e);
        }
    }

    public void storeInterfaces(RfInterfaces rfInterfaces) throws SdkCallException {
        try {
            boolean ble = rfInterfaces.isBle();
            boolean hce = rfInterfaces.isHce();
            // Only the BLE and HCE flags are copied into a new object before storage, so any other
            // state in the argument is not persisted.
            RfInterfaces interfaces = new RfInterfaces(ble, hce);
            storage.setRegistrationCapabilities(interfaces);

        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while store registered interfaces", e);
        }
    }

    public void storeSupportedInterfaces(RfInterfaces interfaces) throws SdkCallException {
        try {
            // Persists the interface flags read back by getStoredInterfaces.
            storage.setSdkFlags(interfaces);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while store supported rf Interfaces", e);
        }
    }

    private void storeInstance(long time, String deviceServer, String token, PushTokenType type,
                               RfInterfaces flags, RfInterfaces interfaces, String data)
            throws SdkCallException {
        // The order matters. cleanUp clears registered, so storeMobileAppId writes the time.
        // storeRegistered(true) then runs before restoreStoredState reloads everything from the
        // freshly written storage.
        cleanUp();
        clearDeviceInfoCache();
        storeMobileAppId(time);
        storeStoredData(deviceServer);
        storePushToken(token);
        storePushTokenType(type);
        storeData(data);
        storeSupportedInterfaces(flags);
        storeInterfaces(interfaces);
        storeRegistered(true);
        storeOsType(OsType.ANDROID);
        SecurityCategory category;
        try {
            // If reading the level fails for any reason, UNKNOWN is written instead.
            category = storage.getSecurityLevel();
        } catch (Exception e) {
            category = SecurityCategory.UNKNOWN;
        }
        storeSecurityCategory(category);
        restoreStoredState();
        configureDeviceId();
    }

    private void restoreStoredState() throws SdkCallException {

        // For a device that storage reports as registered, this restores the serial, timestamp,
        // files, registered interfaces and message counter, then reconciles them with the plugin
        // through checkMetaData and checkFiles. Otherwise it only clears the in-memory
        // registration.
        if (hasStoredData()) {
            registered = true;
            pendingSerial = getStoredSettings();
            loadSettings();
            loadFilesFromStorage();
            try {
                interfaceManager.setRegisteredInterfaces(storage.getRegistrationCapabilities());
                // The LC message counter is reset each time stored state is restored.
                lcMessageManager.resetCounter();
            } catch (StorageException e) {
                throw new SdkCallException(e.getStatus(), "Error while reading the registered interfaces", e);
            } catch (LcMessageException e) {
                throw new SdkCallException(e.getStatus(),
                        "Error while setting lc Message counter");
            }
            configureDeviceId();
            checkMetaData();
            checkFiles();
        } else {
            registered = false;
            pendingSerial = "";
        }
    }

    private void resumeWithInterfaces(RfInterfaces rfInterfaces) throws SdkCallException {
        // start calls this with BLE on and HCE off, using the (ble, hce) order from
        // storeInterfaces. Any failure, including the forced device-info send, propagates to
        // start.
        storeInterfaces(rfInterfaces);
        storeSupportedInterfaces(getCardInfo());
        storeOsType(OsType.ANDROID);
        restoreStoredState();
        configureDeviceId();
        final DeviceInfo status = getStatus();
        status.setForceSend(true);
        sendDeviceInfo(status);
    }

    @Override
    public void setLevel(int threshold) throws SdkCallException {
        // Accepts -128 to 127 inclusive. For example, 127 passes and 128 is rejected before
        // anything is stored.
        if ((threshold > 127 || threshold < -128)) {
            final SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER,
                    "RSSI out of range");
            throw new SdkCallException(status, "Error while setting RSSI threshold");
        }

        try {
            // Unlike configurePlugin, this pushes the value to the plugin without checking for
            // BLE.
            storage.setRssiThreshold(threshold);
            plugin.setValue(PluginKey.RSSI, Integer.toString(threshold));
        } catch (PluginException | StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting RSSI threshold", e);
        }
    }

    public boolean hasStoredData() throws SdkCallException {
        try {
            // Asks storage whether the device is registered. restoreStoredState and start use the
            // answer to choose their path.
            return storage.isDeviceRegistered();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void getReaderInfo(SubFile action, SdkFile file, InterfaceType interfaceType,
                              long timeout, long window) throws SdkCallException {
        // Forwards the action and file to listeners as a tag operation result.
        listenerNotifier.notifyTagOperationResult(action, file, interfaceType, timeout, window);

    }

    @Override
    public void resume() {
        try {
            // The unregistered status passes through notifyComplete, which cleans up only on
            // success or a backend remote error, so here it just notifies listeners.
            if (hasPending()) {
                backend.resume();

            } else {
                notifyComplete(SdkUtils.createError(StatusCode.SDK_NOT_REGISTERED, "not registered"));
            }
        } catch (SdkCallException | BackendException e) {
            notifyComplete(e.getStatus());
        }
    }

    @Override
    public String encrypt(String command) throws SdkCallException {
        try {
            // Any failure, including a runtime exception, is reported as a GENERAL_ERROR.
            return plugin.transceive(command);
        } catch (Exception e) {
            final SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                    "Error while communicate with the plugin", e);
            throw new SdkCallException(status, "Error while communicate with the plugin");
        }
    }

    @Override
    public void close() throws SdkCallException {
        try {

            // Removes the pending LC messages from the message manager.
            lcMessageManager.clearPending();
        } catch (LcMessageException e) {
            throw new SdkCallException(e.getStatus(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public void pause() {
        // Returns the permit taken by clearCache.
        semaphore.release();
    }

    @Override
    public void sendAck(byte[] data, InterfaceType interfaceType) {
        // Forwards the poll data to listeners.
        listenerNotifier.notifyPollData(data, interfaceType);
    }

    @Override
    public boolean hasPending() throws SdkCallException {
        // Reports the in-memory registered flag.
        return registered;
    }

    @Override
    public void onTimeoutScheduled(long timeout, CardIdMode mode, InterfaceType interfaceType) {
        // Forwards the timeout and mode to listeners as a transaction event.
        listenerNotifier.notifyTransactionEvent(timeout, mode, interfaceType);
    }

    @Override
    public void scheduleAck(long timestamp, int status, InterfaceType interfaceType) {
        // Forwards the timestamp and status to listeners as a project event.
        listenerNotifier.notifyProjectEvent(timestamp, status, interfaceType);
    }

    @Override
    public void transmitCommand(InterfaceType interfaceType) throws SdkCallException {
        try {
            // Enables the interface in MobileAppIdMode, using the stored timestamp as the
            // identifier.
            interfaceManager.enableInterface(lastUpdate, CardIdMode.MobileAppIdMode,
                    interfaceType);
        } catch (InterfaceException e) {
            throw new SdkCallException(e.getStatus(), "Error while activating the interface", e);
        }
    }

    @Override
    public void deactivateInterface(InterfaceType interfaceType) throws SdkCallException {
        try {
            // Mirrors transmitCommand with the same identifier and mode.
            interfaceManager.disableInterface(lastUpdate,
                    CardIdMode.MobileAppIdMode, interfaceType);
        } catch (InterfaceException e) {
            throw new SdkCallException(e.getStatus(), "Error while deactivating the interface", e);
        }
    }

    @Override
    public SdkFile createApplication(FileDefinitionIdentifier fileDefinitionIdentifier) throws
            SdkCallException {
        try {
            // Looks a file up by its file definition identifier.
            return fileManager.getFileByDefinition(fileDefinitionIdentifier);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error getting file with file " +
                    "definition id " + fileDefinitionIdentifier, e);
        }
    }

    @Override
    public SdkFile findCard(FileId filename) throws SdkCallException {
        try {
            // Resolves a file by FileId. checkMetaData uses the same lookup to detect unknown
            // plugin files.
            return fileManager.getFileByFilename(filename);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error getting file with filename " +
                    filename, e);
        }
    }

    @Override
    public boolean isEnabled(InterfaceType interfaceType) throws SdkCallException {
        try {
            // Asks the interface manager whether the given interface is currently active.
            return interfaceManager.isInterfaceActive(interfaceType);
        } catch (InterfaceException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while check if the interface is activated", e);
        }
    }

    @Override
    public void onFileChanged(SdkFile file) throws SdkCallException {
        // Forwards the changed file to the interface manager.
        interfaceManager.onFileChanged(file);
    }

    @Override
    public void onFileUpdated(SdkFile file) throws SdkCallException {
        // Listeners hear about the file before the interface manager records it.
        listenerNotifier.notifyTagDiscovered(file);
        interfaceManager.onFileAdded(file);
    }

    /**
     * Valid info is always saved locally, and invalid info is rejected. It is pushed to the
     * backend only when no raw upload is outstanding (allowDeviceInfo false).
     */
    public void sendDeviceInfo(DeviceInfo deviceInfo) throws SdkCallException {
        if (!deviceInfo.isValid()) {
            final SdkStatus status = SdkUtils.createError(StatusCode.WRONG_PARAMETER,
                    "Invalid device info");
            throw new SdkCallException(status, "Error while send device infos to backend");
        }
        deviceInfoManager.saveDeviceInfo(deviceInfo);

        if (allowDeviceInfo) {
            return;
        }
        try {
            // A failure here propagates, whereas open ignores a failure of the same call.
            deviceInfoManager.sendToBackend();
        } catch (DeviceInfoException e) {
            throw new SdkCallException(e.getStatus(), "Error while send device infos to backend");
        }
    }

    @Override
    public String getStoredSerial() throws SdkCallException {
        try {
            // Returns the same stored pairing token as getStoredDeviceId.
            return storage.getPairingToken();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public DeviceInfo getStatus() throws SdkCallException {
        try {
            // Returns the stored device info, whereas getSettings returns the manager's current
            // info.
            return deviceInfoManager.getStoredDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public synchronized void start(long mobileAppId, String apiKey, String url, String signKey)
            throws SdkCallException {
        try {
            // One-time setup: the plugin is created first because getCardInfo needs it, and
            // storage must be ready before the security category and stored state are read. The
            // interface manager comes from startSession.
            if (!started) {
                plugin = new PluginImpl(context);
                plugin.setListener(this);
                plugin.initialize();
                interfaceManager.setSupportedInterfaces(getCardInfo());
                storage = new StorageManager(context, this);
                storage.initialize();
                SecurityCategory category = storage.getSecurityLevel();
                // The security category reaches the plugin before configurePlugin pushes settings
                // and before the plugin starts.
                plugin.setSecurityCategory(category);
                configurePlugin();
                restoreStoredState();
                plugin.start();
            }
            // Runs on every call, so a repeated start still reconfigures the backend.
            configureBackend(apiKey, url, signKey);
            if (!started) {
                // With a ready database, the app id updates the configuration and a stored
                // registration is resumed. Otherwise the id is stored as the timestamp and, when
                // registered, device info is sent: the current info if storage reports registered,
                // otherwise the stored info.
                if (storage.isDatabaseReady()) {
                    storage.updateConfiguration(mobileAppId);
                    if (hasStoredData()) {
                        resumeWithInterfaces(new RfInterfaces(true, false));
                    }
                } else {
                    storeMobileAppId(mobileAppId);
                    if (hasPending()) {
                        if (storage.isRegistered()) {
                            sendCurrentDeviceInfo();
                        } else {
                            sendStoredDeviceInfo();
                        }
                    }
                }
            }
            // Each start call overwrites this, even one that skips the setup.
            initializationTime = mobileAppId;
            started = true;
        } catch (PluginException | StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public PushTokenType getKey() throws SdkCallException {
        try {
            // Reads the stored push provider type.
            return storage.getPushProvider();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getPushToken() throws SdkCallException {
        try {
            // Returns the storage's secret key.
            return storage.getSecretKey();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting push token", e);
        }
    }

    @Override
    public void decryptAsync(byte[] data, EncryptionMode encryptionMode, InterfaceType interfaceType) {
        // Forwards the received data to listeners without decrypting it.
        listenerNotifier.notifyDataReceived(data, encryptionMode, interfaceType);
    }

    @Override
    public void reset(SdkFile lcFile) throws SdkCallException {
        try {
            // Asks the plugin to update the given file's state.
            plugin.updateFileState(lcFile);
        } catch (PluginException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting file state " + lcFile, e);
        }
    }

    @Override
    public String getVersion() throws SdkCallException {
        try {
            // Reads the storage's last error entry.
            return storage.getLastError();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void scheduleEvent(long timestamp, int status, InterfaceType interfaceType) {
        // Forwards the timestamp and status to listeners as a mobile app event.
        listenerNotifier.notifyMobileAppEvent(timestamp, status, interfaceType);
    }

    @Override
    public void removeCard(SdkFile lcFile) throws SdkCallException {
        try {
            // Forwards to the storage's setApplication entry for this file.
            storage.setApplication(lcFile);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while removing file " + lcFile, e);
        }
    }

    @Override
    public void storeCard(SdkFile lcFile) throws SdkCallException {
        try {
            // Persists the file through saveApplication.
            storage.saveApplication(lcFile);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while storing file " + lcFile, e);
        }
    }

    @Override
    public void removeListener(FileListener fileCallback) {
        // Registers the callback with the dispatcher as a transaction listener.
        listenerNotifier.addTransactionListener(fileCallback);
    }

    @Override
    public String getVersionName() throws SdkCallException {
        try {
            // Reads the stored server URL.
            return storage.getServerUrl();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void notifyCancel(SdkStatus status) {
        try {
            // Finishes a raw device-info upload. With nothing pending it does nothing. On failure
            // the pending info is put back. On success the current and pending info are merged,
            // each non-null field of a valid result is persisted, and the backend push runs.
            DeviceInfo pending = deviceInfoManager.getPendingInfo();
            if (pending == null) {
                return;
            }

            if (!status.isOk()) {
                deviceInfoManager.setPendingInfo(pending);
                return;
            }

            // Storage's registered marker is reset before the merged info is written.
            if (storage.isRegistered()) {
                storage.resetRegistered();
            }

            DeviceInfo current = getSettings();
            DeviceInfo info = DeviceInfo.merge(current, pending);

            if (info.isValid()) {
                if (info.getDeviceId() != null) {
                    storage.setDeviceId(info.getDeviceId());
                }
                if (info.getDeviceSerial() != null) {
                    storage.setDeviceSerial(info.getDeviceSerial());
                }
                if (info.getDeviceVendor() != null) {
                    storage.setDeviceVendor(info.getDeviceVendor());
                }
                if (info.getDeviceFirmware() != null) {
                    storage.setDeviceFirmware(info.getDeviceFirmware());
                }
                if (info.getPushTokenType() != null) {
                    storage.setPushProvider(info.getPushTokenType());
                }
                if (info.getPushToken() != null) {
                    storage.setPushToken((info.getPushToken()));
                }
                if (info.getSdkFlags() != null) {
                    storage.setSdkFlags(info.getSdkFlags());
                }
                if (info.getOsType() != null) {
                    storage.setDeviceStatus(info.getOsType());
                }
                if (info.getSecurityCategory() != null) {
                    storage.setSecurityLevel(info.getSecurityCategory());
                }
            }

            allowDeviceInfo = false;
            deviceInfoManager.sendToBackend();
        } catch (DeviceInfoException | StorageException | SdkCallException ignored) {
            allowDeviceInfo = false;
        } finally {
            allowDeviceInfo = false;
        }
    }

    @Override
    public String getToken() throws SdkCallException {
        // Returns the in-memory serial, which is empty after cleanUp or when nothing is stored.
        return pendingSerial;
    }

    @Override
    public int getParam(int type)
            throws SdkCallException {
        try {
            // Returns the stored count for the given type.
            return storage.getCount(type);
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(),
                    "Error while mark LC Message as pending");
        }
    }

    @Override
    public void setToken(String token) {

        try {
            // Without a pending registration, the token is rejected and a GENERAL_ERROR is
            // reported through the deregistration notification.
            if (registrationPending) {
                backend.setToken(token);
            } else {
                notifySuccess(SdkUtils.createError(StatusCode.GENERAL_ERROR, "no pending " +
                        "registration"));
            }

        } catch (BackendException e) {
            notifySuccess(e.getStatus());
        }
    }

    @Override
    public DeviceInfo getSettings() throws SdkCallException {
        try {
            // Returns the manager's current device info. notifyCancel merges it with the pending
            // info, and sendCurrentDeviceInfo force-sends it.
            return deviceInfoManager.getDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    public String getSdkVersionEncoded() throws SdkCallException {
        try {
            // The version string from getName is converted by SdkUtils.ipToBase64, and the result
            // is what configurePlugin sends as SDK_VERSION.
            return SdkUtils.ipToBase64(getName());
        } catch (SdkEncodingException e) {
            throw new SdkCallException(e.getStatus(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public void decrypt(byte[] message, EncryptionMode encryptionMode, InterfaceType interfaceType)
            throws SdkCallException {
        try {
            plugin.sendLcMessage(message, encryptionMode, interfaceType);
        } catch (PluginException e) {
            // A full plugin message queue keeps the plugin's own status so that reason reaches the
            // caller. Every other plugin failure becomes a GENERAL_ERROR.
            final SdkStatus status =
                    e.getStatus().getReason().getCode() == PluginErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() ?
                            e.getStatus() : SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR,
                                    "Error while sending message", e);
            throw new SdkCallException(status, "Error while sending message", e);
        }
    }

    @Override
    public void processTransaction(SdkFile lcFile, FileDefaultMode fileDefaultMode, boolean active)
            throws SdkCallException {
        try {
            // Forwards the file, its default mode and the active flag to the file manager.
            fileManager.setDefault(lcFile, fileDefaultMode, active);
        } catch (FileManagerException e) {
            throw new SdkCallException(e.getStatus(), "Error while setting file default mode to "
                    + "file " + lcFile, e);
        }
    }

    @Override
    public JSONArray getStoredCards() throws SdkCallException {
        try {
            // Returns the stored cards as a JSON array.
            return storage.getCardsJson();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while fetch pending LC Message");
        }
    }

    @Override
    public void notifyComplete(SdkStatus status) {
        // Local data is wiped on success and on a backend remote error. Any other failure leaves
        // stored state intact, and a failure inside cleanUp is ignored.
        if (status.isOk() || status.getCode() == SdkStatus.StatusCode.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (SdkCallException ignored) {
                //Ignore
            }
        }

        listenerNotifier.notifyUnregistered(status);
    }

    public int getPendingCount() {
        // handleResponse reports this count to listeners.
        return lcMessageManager.getPendingCount();
    }

    @Override
    public void sendPacketRaw(DeviceInfo deviceInfo) throws SdkCallException {
        // Set before the send, so it stays true even when the backend call throws, until
        // notifyCancel clears it.
        allowDeviceInfo = true;

        try {
            backend.sendDeviceInfo(deviceInfo);
        } catch (BackendException e) {
            throw new SdkCallException(e.getStatus(), "Error while send device infos to backend");
        }
    }

    @Override
    public void notifyFailure(SdkStatus status, String message) {
        // Keeps the message for getFirmware and opens the window in which setToken forwards tokens
        // to the backend.
        registrationPending = true;
        pendingRegistration = message;
        listenerNotifier.notifyRegistered(status);
    }

    @Override
    public void startTask(String deviceServer, String token, PushTokenType pushTokenType,
                          RfInterfaces interfaces, NotificationChannel2 notificationChannel) {
        try {
            // The fields are captured before the backend call, so they remain set even if
            // registration fails and notifyListener runs.
            pendingInterfaces = interfaces;
            storedInterfaces = getCardInfo();
            pushToken = token;
            this.pushTokenType = pushTokenType;
            backend.startRegistration(initializationTime, token, pushTokenType, deviceServer,
                    storedInterfaces, notificationChannel);

        } catch (SdkCallException | BackendException e) {
            notifyListener(e.getStatus());
        }
    }

    @Override
    public int getCount()
            throws SdkCallException {
        try {
            // Reads the stored configuration version.
            return storage.getConfigVersion();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while remove pending lc messages");
        }
    }

    @Override
    public int getPriority()
            throws SdkCallException {
        try {
            // Reads the stored device counter.
            return storage.getDeviceCounter();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public OsType getSettingsStore() throws SdkCallException {
        try {
            // Reads back the OS type written by storeOsType.
            return storage.getDeviceStatus();
        } catch (StorageException e) {
            throw new SdkCallException(e.getStatus(), "Error while getting OsType from storage", e);
        }
    }

    @Override
    public void handleResponse(InterfaceType interfaceType) {
        // Reads the pending LC message count and passes it to listeners with the interface type.
        int pendingCount = getPendingCount();
        listenerNotifier.notifyReaderEvent(pendingCount, interfaceType);
    }

}
