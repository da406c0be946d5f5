package app.storage;

import java.nio.charset.StandardCharsets;

import telmerex.sdk.core.SdkUtils;

/**
 * Turns the values kept in secure storage into bytes and back: ints and longs big-endian, strings
 * as UTF-8, booleans as one byte.
 */
public final class ValueCodec {
    private ValueCodec() {}

    public static byte[] encodeInt(int value) {
        return SdkUtils.intToBytes(value);
    }

    public static int decodeInt(byte[] data) {
        return SdkUtils.bytesToInt(data);
    }

    public static byte[] encodeLong(long value) {
        return SdkUtils.longToBytes(value);
    }

    public static long decodeLong(byte[] data) {
        return SdkUtils.bytesToLong(data);
    }

    public static byte[] encodeString(String value) {
        return SdkUtils.toUtf8Bytes(value);
    }

    public static String decodeString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] encodeBoolean(boolean value) {
        return new byte[] {(byte) (value ? 1 : 0)};
    }

    public static boolean decodeBoolean(byte[] data) {
        return data[0] != 0;
    }
}
