package app.bridge;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.apdu.GetDataCommand;
import app.apdu.GetFileInfoCommand;
import app.apdu.ProcessSecureCommand;
import app.apdu.ReadBinaryCommand;
import app.apdu.SelectFileCommand;
import app.apdu.UpdateBinaryCommand;
import app.apdu.WriteBinaryCommand;
import app.connection.ConnectionType;
import app.connection.ProtocolType;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import bridgeapi.BridgeListener;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;

/**
 * The LC protocol engine: what a reader sends over BLE or HCE reaches it through BleNfcInterface,
 * and its answers go back the same way.
 *
 * Over HCE each command is an ISO 7816 APDU. A SELECT of the service's AID (00 A4 04 00) starts a
 * session and is answered 9000. Any other APDU carries one LC message in its data field:
 * a length byte (the bytes that follow), the message code, then the message. The answer is the
 * LC response (length, the message code, a status byte, data) followed by 9000; a failed message
 * answers its error response, whose status byte says why. The messages:
 * 2 GET DATA, 4 WRITE BINARY, 6 SELECT FILE, 8 UPDATE BINARY, 9 PROCESS SECURE, 10 READ BINARY,
 * 11 GET FILE INFO (app.apdu), and the two steps of authentication with the selected file's key
 * (app.apdu.SecureChannel): 5 GET CHALLENGE (key type 0 read-only, 1 read-write) and
 * 7 AUTHENTICATE, after which the file is authenticated for that key type. Over BLE a message
 * comes without the APDU header.
 */
public class LcTypes {
    public enum ContextState {
        eLC_State_ready,
        eLC_State_file_selected,
        eLC_State_file_ro_authenticated,
        eLC_State_file_rw_authenticated,
        eLC_State_file_wo_authenticated
    }

    public enum KeyType {
        eLC_KeyType_RO,
        eLC_KeyType_RW
    }

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] WRONG_LENGTH = {0x67, 0x00};

    private final BleNfcInterface bleNfc;
    private final ReaderDriver reader;
    private final BridgeListener listener;
    private final ContextManager contextManager;
    private boolean started;

    public LcTypes(BleNfcInterface bleNfc, ReaderDriver reader, BridgeListener listener, ContextManager contextManager) {
        this.bleNfc = bleNfc;
        this.reader = reader;
        this.listener = listener;
        this.contextManager = contextManager;
    }

    /** From here on, readers' messages are answered. */
    public void start() {
        started = true;
    }

    /** A reader asks to read; it may once the engine runs. */
    public boolean onSendRequest(long sessionId, ProtocolType protocol, ConnectionType connection, UUID transactionId) {
        return started;
    }

    /** A reader sent a command: its answer goes back over the same interface. */
    public void onReceiveWithData(long sessionId, ProtocolType protocol, ConnectionType connection, UUID transactionId,
            byte[] data) {
        if (!started) {
            return;
        }
        ConnectionContext context = contextManager.getContext(connection);
        byte[] answer = connection == ConnectionType.HCE ? answerApdu(context, protocol, transactionId, data)
                : answerMessage(context, data);
        bleNfc.sendData(connection, sessionId, protocol, transactionId, answer);
    }

    /**
     * An answer went out to the reader: nothing more to do. The reader's own data reaches the SDK
     * through PROCESS SECURE (sub-command 0).
     */
    public void onSendRequestWithData(long sessionId, ProtocolType protocol, ConnectionType connection,
            UUID transactionId, byte[] data) {
    }

    /** The reader went away: its session ends. */
    public void onAck(ConnectionType connection, UUID transactionId) {
        ConnectionContext context = contextManager.getContext(connection);
        if (context != null) {
            context.reset();
        }
    }

    private byte[] answerApdu(ConnectionContext context, ProtocolType protocol, UUID transactionId, byte[] apdu) {
        if (apdu.length < 5) {
            return WRONG_LENGTH;
        }
        if (apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            if (context != null) {
                context.reset();
                context.setSessionId(transactionId);
                context.setProtocol(protocol);
            }
            return OK;
        }
        int length = apdu[4] & 0xFF;
        if (apdu.length < 5 + length) {
            return WRONG_LENGTH;
        }
        byte[] answer = answerMessage(context, Arrays.copyOfRange(apdu, 5, 5 + length));
        byte[] response = Arrays.copyOf(answer, answer.length + 2);
        System.arraycopy(OK, 0, response, answer.length, 2);
        return response;
    }

    /** The LC response to one message, or its error response. */
    private byte[] answerMessage(ConnectionContext context, byte[] message) {
        if (message.length < 2 || context == null) {
            return new byte[] {2, message.length < 2 ? 0 : message[1], 1};
        }
        int code = message[1];
        try {
            switch (code) {
                case 2:
                    return new GetDataCommand().execute(message, reader, contextManager, context);
                case 4:
                    return new WriteBinaryCommand().execute(message, reader, contextManager, listener, context);
                case 5:
                    return getChallenge(message, context);
                case 6:
                    return new SelectFileCommand().execute(message, reader, contextManager, context);
                case 7:
                    return authenticate(message, context);
                case 8:
                    return new UpdateBinaryCommand().execute(message, reader, contextManager, listener, context);
                case 9:
                    return new ProcessSecureCommand().execute(message, listener, context);
                case 10:
                    byte[] read = new ReadBinaryCommand().execute(message, reader, contextManager, context);
                    listener.notifyFileRead(context.getFirstTicket(), context.getConnectionType(), context.getSessionId());
                    return read;
                case 11:
                    return new GetFileInfoCommand().execute(message, reader, contextManager, context);
                default:
                    return new byte[] {2, (byte) code, 1};
            }
        } catch (StatusException e) {
            return e.getData().length > 0 ? e.getData() : new byte[] {2, (byte) code, e.getStatus()};
        }
    }

    /** 5 GET CHALLENGE: [2][5][key type]; answers [18][5][0][challenge encrypted with the key]. */
    private byte[] getChallenge(byte[] message, ConnectionContext context) throws StatusException {
        if (message.length != 3 || message[0] != 2) {
            throw new StatusException((byte) 3);
        }
        if (context.getState() == ContextState.eLC_State_ready) {
            throw new StatusException((byte) 4);
        }
        SecureFile file = selectedFile(context);
        byte[] key;
        switch (message[2]) {
            case 0:
                key = file.getKeyRo();
                context.setKeyType(KeyType.eLC_KeyType_RO);
                break;
            case 1:
                key = file.getKeyRw();
                context.setKeyType(KeyType.eLC_KeyType_RW);
                break;
            default:
                throw new StatusException((byte) 2);
        }
        context.applyState(ContextState.eLC_State_file_selected);
        return response(5, context.getTransport().beginChallenge(key));
    }

    /**
     * 7 AUTHENTICATE: [33][7][the reader's key and the challenge, AES/CBC under the file key];
     * answers [18][7][0][the reader's key, AES under the file key].
     */
    private byte[] authenticate(byte[] message, ConnectionContext context) throws StatusException {
        if (message.length != 34 || (message[0] & 0xFF) != 33) {
            throw new StatusException((byte) 3);
        }
        byte[] answer = context.getTransport().verifyResponse(Arrays.copyOfRange(message, 2, 34));
        context.applyState(context.getKeyType() == KeyType.eLC_KeyType_RW
                ? ContextState.eLC_State_file_rw_authenticated : ContextState.eLC_State_file_ro_authenticated);
        return response(7, answer);
    }

    private SecureFile selectedFile(ConnectionContext context) throws StatusException {
        FileId fileId = context.getFirstTicket();
        if (fileId == null) {
            throw new StatusException((byte) 1);
        }
        try {
            return reader.openFile(fileId, false);
        } catch (Exception e) {
            throw new StatusException((byte) -128, e);
        }
    }

    private static byte[] response(int code, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 3);
        out.write(data.length + 2);
        out.write(code);
        out.write(0);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
