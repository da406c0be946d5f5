/*
 * Implements NativeBridge by building a group of controller objects in initialize and delegating
 * each bridge method to one of them. Every field but context and listener stays null until
 * initialize runs, so it must come first. Most methods wrap failures in BridgeException:
 * LcErrorException keeps its code and message through ByteCodec.lcError, and any other exception
 * becomes GENERAL_ERROR with its localized message. initInterfaces and isInterfaceActive call
 * through without that wrapping. dispatch takes a JSON string, runs it through the
 * OperationDispatcher and returns the encoded reply.
 */
package push.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import securefile.ReaderDriver;
import securefile.SecureFileException;

import app.controller.ContextManager;
import app.controller.InterfaceController;
import app.controller.LcErrorException;
import app.controller.OperationDispatcher;

import app.bridge.BleNfcInterface;
import app.bridge.InterfaceFacade;
import app.bridge.LcTypes;

import bridgeerror.BridgeException;

import bridgeapi.BridgeListener;
import bridgeapi.NativeBridge;

import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import sdk.plugin.PluginErrorCode;
import app.connection.PayloadType;
import app.connection.ProtocolType;
import app.connection.ReaderSettings;

import sdk.model.FileId;

import org.json.JSONObject;

public class PushBridge implements NativeBridge {

    /**
     * One ContextManager is shared by the controller, dispatcher, lcTypes and the bleNfc
     * callbacks, and registerFiles also writes into it.
     */
    private ContextManager contextManager;
    private ReaderDriver reader;
    private OperationDispatcher dispatcher;
    private InterfaceController controller;
    private InterfaceFacade facade;
    private BleNfcInterface bleNfc;
    private LcTypes lcTypes;
    private Context context;
    private BridgeListener listener;

    public PushBridge(Context appContext, BridgeListener bridgeListener) {
        this.context = appContext;
        this.listener = bridgeListener;
    }

    /**
     * Registers each file the reader reports with all three flags false. configure calls this
     * right after the reader receives new settings.
     */
    private void registerFiles() throws SecureFileException {
        for (FileId fileId : this.reader.getFiles()) {
            this.contextManager.addConnectionInfo(fileId, false, false, false);
        }
    }

    @Override
    public ArrayList<FileId> listFiles() throws BridgeException {
        try {
            return this.controller.listTags();
        } catch (LcErrorException lcError) {
            // The LcErrorException catch comes first so its code reaches the bridge error; every
            // other exception falls to the generic GENERAL_ERROR branch below.
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void shutdown() throws BridgeException {
        try {
            this.controller.shutdown();
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void initialize() throws BridgeException {
        try {
            // Construction order follows the dependencies: the context manager with its queues,
            // the reader and bleNfc come first because the facade, controller, dispatcher and
            // lcTypes take them as arguments.
            this.contextManager = new ContextManager();
            this.contextManager.initQueues();

            this.reader = new ReaderDriver(this.context);

            this.bleNfc = new BleNfcInterface(this.context);

            this.facade = new InterfaceFacade(this.listener, this.bleNfc);

            this.controller = new InterfaceController(this.reader, this.facade, this.contextManager);

            this.dispatcher = new OperationDispatcher(this.reader, this.contextManager);

            this.lcTypes = new LcTypes(this.bleNfc, this.reader, this.listener, this.contextManager);
            // lcTypes is started before bleNfc receives its callbacks.
            this.lcTypes.start();

            // Callbacks are wired last, once the facade, lcTypes and context manager all exist.
            this.bleNfc.setCallbacks(this.facade, this.lcTypes, this.contextManager);
        } catch (Exception exception) {
            // A failure partway through leaves the fields assigned so far in place and is reported
            // as GENERAL_ERROR.
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void initInterfaces() throws BridgeException {
        // Called without a try block, so an exception from bleNfc passes through unwrapped.
        this.bleNfc.initInterfaces();
    }

    @Override
    public boolean activate(long serial, ProtocolType protocol, ConnectionType connection) throws BridgeException {
        try {
            return this.controller.activateInterface(serial, protocol, connection);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public ConnectionInfo getFileInfo(FileId fileId) throws BridgeException {
        try {
            return this.controller.fetchResponse(fileId);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void applySettings(Map<String, String> settings) throws BridgeException {
        try {
            this.controller.applySettings(settings);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void configure(ReaderSettings settings) throws BridgeException {
        try {
            // Settings are applied before files are registered. A failure in either step,
            // including SecureFileException, is reported only as GENERAL_ERROR.
            this.reader.setSettings(settings);
            this.registerFiles();
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void sendData(byte[] data, PayloadType payloadType, ConnectionType connection) throws BridgeException {
        try {
            this.controller.sendData(data, payloadType, connection);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public void setupTag(FileId fileId, boolean onRead, boolean hasData, boolean forward) throws BridgeException {
        try {
            this.controller.setupTag(fileId, onRead, hasData, forward);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public boolean isInterfaceActive(ConnectionType connection) throws BridgeException {
        // Passes through without wrapping exceptions.
        return this.controller.isInterfaceActive(connection);
    }

    @Override
    public String dispatch(String method) throws BridgeException {
        try {
            // The method string is parsed as JSON. A parse failure and a dispatch failure are both
            // reported as GENERAL_ERROR.
            JSONObject payload = ByteCodec.parseJson(method);
            return ByteCodec.encode(this.dispatcher.dispatch(payload));
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }

    @Override
    public boolean deactivate(long sn, ProtocolType protocol, ConnectionType connection) throws BridgeException {
        try {
            // Mirrors activate: the same serial, protocol and connection select the interface to
            // turn off, and the controller's boolean is returned unchanged.
            return this.controller.deactivateInterface(sn, protocol, connection);
        } catch (LcErrorException lcError) {
            throw new BridgeException(ByteCodec.lcError(lcError.getCode(), lcError.getMessage()), lcError);
        } catch (Exception exception) {
            throw new BridgeException(ByteCodec.genericError(PluginErrorCode.GENERAL_ERROR, exception.getLocalizedMessage(), exception));
        }
    }
}
