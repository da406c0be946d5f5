package app.bridge;

import java.io.ByteArrayOutputStream;

/**
 * The TLV encoding of the reader protocol's responses: a tag byte, a length byte, the value.
 */
public final class CryptoHelper {
    private CryptoHelper() {}

    public static byte[] wrap(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 2);
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** A small file's size as a TLV: the tag, 2, then the size big-endian in two bytes. */
    public static byte[] encodeLength(int tag, int length) {
        return wrap(tag, new byte[] {(byte) (length >> 8), (byte) length});
    }
}
