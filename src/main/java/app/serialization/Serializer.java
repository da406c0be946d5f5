package app.serialization;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the Java-serialized objects that the older wallet database stored.
 */
public final class Serializer {
    private Serializer() {}

    public static Object deserialize(byte[] data) throws SerializationException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }
}
