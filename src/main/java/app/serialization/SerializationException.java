package app.serialization;

/**
 * Bytes that do not hold a serialized object.
 */
public class SerializationException extends Exception {
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
