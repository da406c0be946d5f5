package sdk.model;

/**
 * File Exception representing any file specific issue
 */
public final class FileException extends Exception{
    /**
     * Mirrors Exception's message, message-with-cause and cause-only forms.
     */
    public FileException(String msg) {
        super(msg);
    }

    public FileException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public FileException(Throwable cause) {
        super(cause);
    }
}
