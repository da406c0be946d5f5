package push.bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A file's precondition: the first 16 bytes of the SHA-256 of its content. A client presents it
 * on its next change to show which content it saw.
 */
public final class PreconditionCodec {
    public static final int PRECONDITION_LENGTH = 16;

    private PreconditionCodec() {}

    public static byte[] derivePrecondition(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            return Arrays.copyOf(hash, PRECONDITION_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
