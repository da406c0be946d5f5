package hce.host;

/**
 * A service's SELECT command (its AID) could not be formatted.
 */
public class HceFormatException extends HceException {
    public HceFormatException(Throwable cause) {
        super(cause);
    }
}
