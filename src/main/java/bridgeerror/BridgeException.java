package bridgeerror;

/**
 * A failure of the reader plugin's bridge, carrying its error as ByteCodec.lcError or
 * genericError made it: JSON with the PluginErrorCode's code and a message.
 */
public class BridgeException extends Exception {
    private final String error;

    public BridgeException(String error) {
        super(error);
        this.error = error;
    }

    public BridgeException(String error, Throwable cause) {
        super(error, cause);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
