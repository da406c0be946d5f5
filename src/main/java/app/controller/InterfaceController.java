package app.controller;

import java.util.ArrayList;
import java.util.Map;

import app.bridge.InterfaceFacade;
import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import app.connection.PayloadType;
import app.connection.ProtocolType;
import sdk.model.FileId;
import sdk.plugin.PluginErrorCode;
import securefile.ReaderDriver;
import securefile.SecureFileException;

/**
 * The reader plugin's control side (PushBridge's calls): the card files, the BLE and HCE services
 * that readers reach them by, and the data the SDK sends to a connected reader.
 */
public class InterfaceController {
    /** The applySettings key of the BLE output power ("high", "medium", "low", "ultralow"). */
    static final String POWER_LEVEL = "POWER_LEVEL";
    /** The BLE library's RSSI threshold (dBm): readers fainter than it are not connected. */
    static final String RSSI = "RSSI";
    /** The encoded SDK version: the configuration text a reader is told on a wrong API version. */
    static final String SDK_VERSION = "SDK_VERSION";

    private final ReaderDriver reader;
    private final InterfaceFacade facade;
    private final ContextManager contextManager;

    public InterfaceController(ReaderDriver reader, InterfaceFacade facade, ContextManager contextManager) {
        this.reader = reader;
        this.facade = facade;
        this.contextManager = contextManager;
    }

    public ArrayList<FileId> listTags() throws LcErrorException {
        try {
            return reader.getFiles();
        } catch (SecureFileException e) {
            throw new LcErrorException(PluginErrorCode.GENERAL_ERROR, e.getMessage());
        }
    }

    /** Adds and enables the service, so readers can reach it. */
    public boolean activateInterface(long serial, ProtocolType protocol, ConnectionType connection) throws LcErrorException {
        return facade.activate(serial, protocol, connection) && facade.enableService(serial, protocol, connection);
    }

    /** Disables and removes the service. */
    public boolean deactivateInterface(long serial, ProtocolType protocol, ConnectionType connection)
            throws LcErrorException {
        boolean disabled = facade.disableService(serial, protocol, connection);
        return facade.removeService(serial, protocol, connection) && disabled;
    }

    public boolean isInterfaceActive(ConnectionType connection) {
        return facade.isReady(connection);
    }

    /** The file's connection as registered; FILE_NOT_FOUND for a file not registered. */
    public ConnectionInfo fetchResponse(FileId fileId) throws LcErrorException {
        ConnectionInfo info = contextManager.getConnectionInfo(fileId);
        if (info == null) {
            throw new LcErrorException(PluginErrorCode.FILE_NOT_FOUND, "No connection for " + fileId);
        }
        return info;
    }

    public void setupTag(FileId fileId, boolean internal, boolean active, boolean connected)
            throws LcErrorException {
        contextManager.addConnectionInfo(fileId, internal, active, connected);
    }

    public void applySettings(Map<String, String> settings) throws LcErrorException {
        if (settings.containsKey(POWER_LEVEL)) {
            facade.setPowerLevel(settings.get(POWER_LEVEL));
        }
        if (settings.containsKey(RSSI)) {
            facade.requestMtu(Integer.parseInt(settings.get(RSSI)));
        }
        if (settings.containsKey(SDK_VERSION)) {
            contextManager.setConfig(settings.get(SDK_VERSION).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Queues the data for the reader connected over the interface. */
    public void sendData(byte[] data, PayloadType payloadType, ConnectionType connection) throws LcErrorException {
        ConnectionContext context = contextManager.getContext(connection);
        if (context == null) {
            throw new LcErrorException(PluginErrorCode.GENERAL_ERROR, "No context for " + connection);
        }
        try {
            context.enqueuePayload(payloadType, data);
        } catch (ContextException e) {
            throw new LcErrorException(e.getCode(), e.getMessage());
        }
    }

    public void shutdown() throws LcErrorException {
        facade.releaseInterfaces();
        contextManager.clearConnections();
    }
}
