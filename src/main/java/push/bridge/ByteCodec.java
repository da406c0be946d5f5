package push.bridge;

import android.util.Base64;
import codec.DecodeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.json.JSONException;
import org.json.JSONObject;
import sdk.plugin.PluginErrorCode;

/**
 * Byte helpers of the reader plugin: Base64 text, hex, big-endian integers, CRC and JSON.
 */
public final class ByteCodec {
    private ByteCodec() {}

    /** Base64 text (no line breaks) of data; null data can't be encoded. */
    public static String encode(byte[] data) {
        if (data == null) throw new DecodeException("Nothing to encode");
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toBase64(byte[] data) {
        return encode(data);
    }

    public static String encode(JSONObject object) {
        return object.toString();
    }

    /** The bytes of Base64 text. */
    public static byte[] decode(String text) {
        if (text == null) throw new DecodeException("Nothing to decode");
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new DecodeException("Invalid Base64 text", e);
        }
    }

    /** A stored name (Base64 text) back to its bytes. */
    public static byte[] fromText(String text) {
        return decode(text);
    }

    /** UTF-8 text of the bytes. */
    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The bytes of hex text (either case); null gives null. */
    public static byte[] decodeHex(String hex) {
        if (hex == null) return null;
        if (hex.length() % 2 != 0) throw new DecodeException("Odd hex length");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new DecodeException("Invalid hex text");
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /** Null, empty or all zero bytes. */
    public static boolean isEmpty(byte[] data) {
        if (data == null) return true;
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }

    public static int decodeInt(byte[] data) {
        return decodeInt32(data);
    }

    public static int decodeInt32(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).getInt();
    }

    public static int decodeUint16(byte[] data) {
        return ByteBuffer.wrap(data, 0, 2).getShort() & 0xffff;
    }

    public static long decodeUint32(byte[] data) {
        return decodeInt32(data) & 0xffffffffL;
    }

    public static int toInt(byte[] data) {
        return decodeInt32(data);
    }

    public static byte[] encodeInt32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] fromInt(int value) {
        return encodeInt32(value);
    }

    public static byte[] encodeUint16(int value) {
        return ByteBuffer.allocate(2).putShort((short) value).array();
    }

    public static byte[] encodeUint32(long value) {
        return encodeInt32((int) value);
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /** CRC-32 of the data. */
    public static int computeCrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    public static byte[] derivePrecondition(byte[] data) {
        return PreconditionCodec.derivePrecondition(data);
    }

    public static JSONObject parseJson(String text) throws JSONException {
        return new JSONObject(text);
    }

    /** The error that a BridgeException carries for a controller error: its code and message. */
    public static String lcError(PluginErrorCode code, String message) {
        return encode(errorJson(code, message));
    }

    /** As lcError, naming the failure's class as well. */
    public static String genericError(PluginErrorCode code, String message, Throwable cause) {
        JSONObject json = errorJson(code, message);
        try {
            json.put("cause", cause == null ? JSONObject.NULL : cause.getClass().getName());
        } catch (JSONException e) {
            // the two puts above succeeded with the same kinds of values
        }
        return encode(json);
    }

    private static JSONObject errorJson(PluginErrorCode code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code.getCode());
            json.put("message", message == null ? JSONObject.NULL : message);
        } catch (JSONException e) {
            // an int and a string are always accepted
        }
        return json;
    }
}
