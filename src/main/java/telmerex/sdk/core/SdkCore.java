package telmerex.sdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.filesync.model.FileRecord;
import app.filesync.model.FileRecordInfo;
import app.filesync.model.NotificationChannel2;
import app.files.FileManagerException;

import lc.sdk.model.FileDefinitionIdentifier;
import lc.sdk.model.FileName;
import lc.sdk.model.LcMessage;
import lc.sdk.model.OsType;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.ResourceStatus;
import lc.sdk.model.SdkFile;
import lc.sdk.model.SubFile;

import sdk.device.DeviceInfo;
import sdk.device.EncryptionMode;
import sdk.device.FileDefaultMode;
import sdk.device.HardwareStatus;
import sdk.device.IdMode;
import sdk.device.InterfaceType;

import sdk.listener.BleListener;
import sdk.listener.FileListener;
import sdk.listener.InterfaceListener;
import sdk.listener.LcMessageListener;
import sdk.listener.ReaderListener;

import sdk.core.FileInfo;
import sdk.core.PriorityLevel;

import sdk.model.FileId;
import sdk.model.RfInterfaces;
import sdk.model.SecurityCategory;
import sdk.model.SdkStatus;

/**
 * Core SDK contract. Only methods that declare SdkCallException list a failure status in their
 * signature. Failures of the others, such as open, resume, stop and the notify calls, are not
 * declared.
 */
public interface SdkCore {

    String getName();

    SecurityCategory getReader();

    SecurityCategory getReaderState() throws SdkCallException;

    void setListener(PriorityLevel priorityLevel) throws SdkCallException;

    void addListener(InterfaceListener listener);

    /**
     * Takes an Android Context, so implementations can depend on platform services from this call
     * on.
     */
    void initialize(Context context);

    void open();

    void close() throws SdkCallException;

    /**
     * notifyProgress is the only notify method that declares SdkCallException.
     */
    void notifyProgress(SdkStatus status, String message) throws SdkCallException;
    void notifyFailure(SdkStatus status, String message);
    void notifySuccess(SdkStatus status);
    void notifyError(SdkStatus status);
    void notifyListener(SdkStatus status);
    void notifyCancel(SdkStatus status);
    void notifyComplete(SdkStatus status);
    /**
     * scheduleTimeout, scheduleRetry, checkResponse and isExpired take the same deadline, command
     * and type triple. Keep their signatures in step when changing one.
     */
    void scheduleTimeout(long deadline, IdMode command, InterfaceType type);

    RfInterfaces getReaderInfo() throws SdkCallException;
    RfInterfaces getInterfaces() throws SdkCallException;

    /**
     * onDataReceived and decryptAsync declare no exception, while decrypt does.
     */
    void onDataReceived(EncryptionMode mode, InterfaceType type);
    void scheduleEvent(long deadline, int type, InterfaceType inf);
    void onResult(InterfaceType type, HardwareStatus status);
    void registerEvent(ReaderListener listener);
    void resume();
    void startTask(String data, String type, PushTokenType pushType, RfInterfaces size, NotificationChannel2 token);
    
	void writeData(byte[] data, InterfaceType type, FileName token) throws SdkCallException;
    void handleResponse(InterfaceType type);
    void stop();
    void scheduleRetry(long deadline, IdMode command, InterfaceType type);
    boolean checkResponse(long deadline, IdMode command, InterfaceType type) throws SdkCallException;
    boolean isExpired(long deadline, IdMode command, InterfaceType type) throws SdkCallException;

    void removeListener(FileListener listener);
    void setCallback(FileRecord listener) throws SdkCallException;

    void startSession() throws SdkCallException;
    void sendCommand(InterfaceType command) throws SdkCallException;
    void recordEvent(long deadline, String command, String state, String event) throws SdkCallException;
    void resetInterface(InterfaceType command) throws SdkCallException;

    void pause();
    void release() throws SdkCallException;
    /**
     * isReady declares no exception, unlike most queries here.
     */
    boolean isReady();
    void clearCache() throws SdkCallException; 
    
    /**
     * transmitFrame and transmitAsync share one signature, and both declare SdkCallException.
     */
    void transmitFrame(SubFile data, SdkFile file, InterfaceType type, long length, long timeout) throws SdkCallException;
    void transmitAsync(SubFile data, SdkFile file, InterfaceType type, long length, long timeout) throws SdkCallException;

    void sendFrame(SdkFile file, InterfaceType type, long length, long timeout) throws SdkCallException;
    void sendPacket(SdkFile file, InterfaceType type, long length, long timeout) throws SdkCallException;
    void sendPacketRaw(DeviceInfo file) throws SdkCallException;
   
    void decrypt(byte[] data, EncryptionMode type, InterfaceType inf) throws SdkCallException;
    void decryptAsync(byte[] data, EncryptionMode type, InterfaceType inf);
    void sendBytes(byte[] data, InterfaceType inf); 
    
    void connect(SdkFile object) throws SdkCallException;
    void disconnect(SdkFile object) throws SdkCallException;
    void updateCard(SdkFile object) throws SdkCallException;
    void removeCard(SdkFile object) throws SdkCallException;
    void selectCard(SdkFile object) throws SdkCallException;
    void deselectCard(SdkFile object) throws SdkCallException;

	/**
	 * getCardList and listCards return List, but getCards returns ArrayList, so implementations
	 * must return that concrete type there.
	 */
	List<SdkFile> getCardList() throws SdkCallException;
	List<FileInfo> listCards() throws SdkCallException;



	int getPriority() throws SdkCallException;
    String getVersion() throws SdkCallException;
	/**
	 * Returns a FileManagerException as a value rather than throwing it, and declares no
	 * exception.
	 */
	FileManagerException getConfig();
    void setToken(String name);
    void reset(SdkFile file) throws SdkCallException;
	String getVersionName() throws SdkCallException;
	String getFirmware() throws SdkCallException;
	void sendRequest(LcMessage request) throws SdkCallException;

	boolean isSupported(InterfaceType type) throws SdkCallException;

	SdkFile findCard(FileId type) throws SdkCallException;
	SdkFile findCardByName(FileName name) throws SdkCallException;
	SdkFile createCard(FileDefinitionIdentifier name) throws SdkCallException;

	String getToken() throws SdkCallException;
	DeviceInfo getSettings() throws SdkCallException;
	int getCount() throws SdkCallException;
	int getParam(int value) throws SdkCallException;
	List<FileInfo> listMedia(ResourceStatus value) throws SdkCallException;
	void registerCallback(BleListener encrypt);
	void setLevel(int type) throws SdkCallException;
	boolean isConnected() throws SdkCallException;
	void setDebug(boolean type) throws SdkCallException;
	OsType getSettingsStore() throws SdkCallException;
	List<FileRecordInfo> getEvents() throws SdkCallException;
	
	String getDeviceId() throws SdkCallException;
	void setActive(SdkFile header, boolean file) throws SdkCallException;
	void setDefaultMode(SdkFile file, FileDefaultMode mode, boolean enabled) throws SdkCallException;
	boolean hasPending() throws SdkCallException;
	/**
	 * Takes an int value where the similar scheduling methods take an IdMode.
	 */
	void scheduleAck(long deadline, int value, InterfaceType event);
	
	void addCallback(LcMessageListener event);
    String getState() throws SdkCallException;
    /**
     * readLog and getStoredCards return org.json arrays, not typed lists.
     */
    JSONArray readLog() throws SdkCallException;

	JSONArray getStoredCards() throws SdkCallException;
	
	String getSerial() throws SdkCallException;
	String encrypt(String data) throws SdkCallException;
	PushTokenType getKey() throws SdkCallException;
	ArrayList<SdkFile> getCards() throws SdkCallException;
	
	DeviceInfo getStatus() throws SdkCallException;

}
