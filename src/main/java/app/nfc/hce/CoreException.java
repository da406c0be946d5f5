package app.nfc.hce;

/**
 * A failure of the HCE library or the NFC layer under it.
 */
public class CoreException extends Exception {
    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
