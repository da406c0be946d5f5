package bridgeapi;

import java.util.ArrayList;
import java.util.Map;

import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import app.connection.PayloadType;
import app.connection.ProtocolType;
import app.connection.ReaderSettings;
import bridgeerror.BridgeException;
import sdk.model.FileId;

/**
 * The reader plugin as the SDK core drives it (push.bridge.PushBridge): card files, the BLE and
 * HCE interfaces, and the JSON file operations.
 */
public interface NativeBridge {
    void initialize() throws BridgeException;

    void initInterfaces() throws BridgeException;

    void configure(ReaderSettings settings) throws BridgeException;

    void applySettings(Map<String, String> settings) throws BridgeException;

    ArrayList<FileId> listFiles() throws BridgeException;

    ConnectionInfo getFileInfo(FileId fileId) throws BridgeException;

    void setupTag(FileId fileId, boolean onRead, boolean hasData, boolean forward) throws BridgeException;

    boolean activate(long serial, ProtocolType protocol, ConnectionType connection) throws BridgeException;

    boolean deactivate(long serial, ProtocolType protocol, ConnectionType connection) throws BridgeException;

    boolean isInterfaceActive(ConnectionType connection) throws BridgeException;

    void sendData(byte[] data, PayloadType payloadType, ConnectionType connection) throws BridgeException;

    String dispatch(String method) throws BridgeException;

    void shutdown() throws BridgeException;
}
