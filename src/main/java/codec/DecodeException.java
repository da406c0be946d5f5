package codec;

/**
 * Thrown when text or bytes can't be decoded into the value asked for.
 */
public class DecodeException extends RuntimeException {
    public DecodeException(String message) {
        super(message);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
