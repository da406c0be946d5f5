package plugin;

import java.util.ArrayList;

import app.connection.ConnectionInfo;
import lc.sdk.model.SdkFile;
import lc.sdk.rf.InterfaceType;
import sdk.device.CardIdMode;
import sdk.device.EncryptionMode;
import sdk.model.FileId;
import sdk.model.RfInterfaces;
import sdk.model.SecurityCategory;
import telmerex.sdk.core.SdkCore;

/**
 * The reader plugin as the SDK core uses it (pluginimpl.PluginImpl): it keeps the card files
 * readers reach over BLE and HCE, and reports what happens to the SDK core it is given.
 */
public interface PluginInterface {
    void setListener(SdkCore core);

    void initialize() throws PluginException;

    void setSecurityCategory(SecurityCategory category) throws PluginException;

    void start() throws PluginException;

    void reset() throws PluginException;

    void setValue(PluginKey key, String value) throws PluginException;

    RfInterfaces getSupportedInterfaces() throws PluginException;

    boolean activateInterface(long id, CardIdMode mode, InterfaceType interfaceType) throws PluginException;

    boolean deactivateInterface(long id, CardIdMode mode, InterfaceType interfaceType) throws PluginException;

    ArrayList<FileId> getFileIds() throws PluginException;

    /** The file's connection; FILE_NOT_FOUND for a file the plugin does not hold. */
    ConnectionInfo getFileStatus(FileId fileId) throws PluginException;

    void updateFileState(SdkFile file) throws PluginException;

    void sendLcMessage(byte[] message, EncryptionMode encryptionMode, InterfaceType interfaceType) throws PluginException;

    /** A JSON file operation (LC_DEPLOY_2, LC_WRITE, LC_READ_2, LC_DELETE_2) and its answer. */
    String transceive(String command) throws PluginException;
}
