package errors;

/**
 * A keystore of the SDK core could not do what it was asked.
 */
public class KeyStoreFailure extends Exception {
    public KeyStoreFailure(String message) {
        super(message);
    }

    public KeyStoreFailure(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyStoreFailure(Throwable cause) {
        super(cause);
    }
}
