package sdk.api;

import java.util.List;

import sdk.core.ContactChannel;
import sdk.core.DefaultSourceType;
import sdk.core.FileInfo;
import sdk.core.FileKeyFormat;
import sdk.core.FileStatus;
import sdk.core.ProximityTransport;
import sdk.core.PushProvider;
import sdk.error.SdkException;
import sdk.listener.BleListener;
import sdk.listener.FileListener;
import sdk.listener.InterfaceListener;
import sdk.listener.ReaderListener;
import sdk.listener.RegistrationListener;

/**
 * The SDK's public facade (app.jalderex.JaldeRexManager.getInstance): start, registration with
 * the backend, synchronisation, the files, the RF interfaces and the listeners.
 */
public interface ActiveInterface {
    void setToken(String token);
    boolean isRegistered() throws SdkException;
    void startTask(String taskId, List<ProximityTransport> interfaces, ContactChannel messageMode, String message, PushProvider tokenType);
    void activateFile(FileInfo handle) throws SdkException;
    void unregister();
    boolean isStarted() throws SdkException;
    boolean isRfInterfaceSupported(ProximityTransport rfInterface) throws SdkException;
    void set(boolean status) throws SdkException;
    void synchronize();
    void deactivateFile(FileInfo handle) throws SdkException;
    void addFile(FileInfo handle, DefaultSourceType mode, boolean active) throws SdkException;
    List<FileInfo> listCards() throws SdkException;
    List<FileInfo> listFiles(FileStatus status) throws SdkException;
    boolean isRfInterfaceActive(ProximityTransport transport) throws SdkException;
    void activateRfInterface(ProximityTransport rfInterface) throws SdkException;
    void deactivateRfInterface(ProximityTransport rfInterface) throws SdkException;
    void registerReaderListener(ReaderListener readerListener) throws SdkException;
    void addInterfaceListener(InterfaceListener interfaceListener) throws SdkException;
    void registerLcMessageListener(RegistrationListener lcMessageListener) throws SdkException;
    void start(long mobileAppId, String username, String password, String serverUrl) throws SdkException;
    void sendLcMessage(byte[] lcMessage, FileKeyFormat mode, ProximityTransport transport) throws SdkException;
    void addFileListener(FileListener openMediaListener) throws SdkException;
    void registerBleListener(BleListener bleListener) throws SdkException;
}
