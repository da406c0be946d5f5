/*
 * Static helpers for logging, big-endian conversion between integers and byte arrays, SHA-256
 * hashing, hex and Base64 encoding, X.509 parsing and building SdkStatus errors. createError and
 * createErrorWithCause both go through buildResult, which tags the status CORE_ERROR and uses the
 * StatusCode's number as the reason code. The Base64 and IP helpers turn failures into
 * SdkEncodingException, while parseCertificate swallows them and returns null.
 */
package telmerex.sdk.core;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import sdk.model.SdkBaseException;
import sdk.model.SdkReason;
import sdk.model.SdkStatus;

/**
 * Core SDK utilities
 */
public class SdkUtils {

    private static final String LOG_TAG = "TELMEREX-SDK-Core";

    /**
     * The args are joined with no separator, and a non-null name is prefixed with a colon, so
     * ("net", "a", "b") logs "net:ab".
     */
    public static void logVerbose(String name, String ... args) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name).append(":");
        }
        for (String arg : args) {
            sb.append(arg);
        }
        Log.v(LOG_TAG, sb.toString());
    }

    public static int bytesToInt(byte[] data) {
        // Reads the first four bytes big-endian and ignores any extra bytes; each &0xFF stops sign
        // extension, so {0,0,1,(byte)0xFF} gives 511. An array shorter than four throws
        // ArrayIndexOutOfBoundsException.
        return ((data[0]&0xFF)<<24)|((data[1]&0xFF)<<16)|((data[2]&0xFF)<<8)|(data[3]&0xFF);
    }

    public static byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];
        // Fills the array from the end, so the lowest byte lands at index 7; 258 ends in 0x01,
        // 0x02. Only eight shifts run, so the sign bits never reach the output.
        for (int i = 7; i >= 0; i--) {
            buffer[i] = (byte) (x & 0xFF);
            x >>= 8;
        }
        return buffer;
    }
    
    public static byte[] longToFourBytes(long x) {
        byte[] buffer = new byte[4];
        
        // Keeps only the low 32 bits of x, so 0x100000005L gives {0,0,0,5}.
        buffer[0] = (byte) ((x >> 24) & 0xFF);
        buffer[1] = (byte) ((x >> 16) & 0xFF);
        buffer[2] = (byte) ((x >> 8) & 0xFF);
        buffer[3] = (byte) (x & 0xFF);
        
        return buffer;
    }

    /**
     * Uses the same byte order as longToFourBytes and is the inverse of bytesToInt.
     */
    public static byte[] intToBytes(int value) {
        return new byte[] {
            (byte) ((value >> 24) & 0xFF),
            (byte) ((value >> 16) & 0xFF),
            (byte) ((value >> 8) & 0xFF),
            (byte) (value & 0xFF)
        };
    }

    public static byte[] toUtf8Bytes(String data) {
        try {
            // UTF-8 is a charset every Java platform must support, so the default-charset branch
            // is a fallback only; a null string throws NullPointerException.
            return data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return data.getBytes(Charset.defaultCharset());
        }
    }


    public static SdkStatus buildResult(SdkStatus.StatusCode sts ,
                                int code, String message, Throwable cause) {
        SdkStatus status;
        // When the cause is an SdkBaseException, its own status is returned and sts, code and
        // message are ignored.
        if (cause != null) {
            if (cause instanceof SdkBaseException) {
                status = ((SdkBaseException) cause).getStatus();
            } else {
                // Otherwise the cause's message is added after a space; a cause with no message
                // adds " null".
                message += " " + cause.getMessage();
                SdkReason reason = new SdkReason(code, message);
                status = new SdkStatus(sts, reason);
            }
        } else {
            SdkReason reason = new SdkReason(code, message);
            status = new SdkStatus(sts, reason);
        }
        return status;
    }

    public static byte[] sha256(byte[] data) {
        byte[] checkSum;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            checkSum = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256, the input array itself is returned, so its length need not be 32
            // bytes.
            checkSum = data;
        }
        return checkSum;
    }

    public static String toHexString(byte[] data) {
        // Each byte becomes two uppercase hex digits, so {0x0A,(byte)0xFF} gives "0AFF".
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String ipToBase64(String ip) throws SdkEncodingException {
        String result;
        try {
            byte[] bytes = new byte[4];
            // Splits on a literal dot, pads missing parts with 0 and ignores parts past four. Each
            // part is masked to 8 bits, so "300" becomes 44, and "10.1" becomes {10,1,0,0}, which
            // encodes as "CgEAAA==". A non-numeric part throws NumberFormatException, which is
            // wrapped below.
            String[] words = ip.split("\\.");
            for (int i = 0; i < 4; i++) {
                if (i < words.length) {
                    bytes[i] = (byte) (Integer.parseInt(words[i]) & 0xFF);
                } else {
                    bytes[i] = 0;
                }
            }
            result = encodeBase64(bytes);
        } catch (Exception e) {
            // Produces a CORE_ERROR status with reason code 1 and the cause's message appended,
            // and the cause is also attached to the exception.
            SdkStatus sdkStatus = createErrorWithCause(
                    StatusCode.GENERAL_ERROR, "Error while encode to base64", e);
            throw new SdkEncodingException(sdkStatus, e);
        }
        
        return result;
        
    }

    public static String encodeBase64(byte[] value) throws SdkEncodingException {
        String result;
        try {
            // NO_WRAP leaves the output free of line breaks.
            result = Base64.encodeToString(value, Base64.NO_WRAP);
        } catch (Exception e) {
            // Unlike ipToBase64, this uses status GENERAL_ERROR with reason code 1, and the caught
            // exception is not attached.
            SdkReason reason = new SdkReason(
                1, "Error while encode base64.");
            SdkStatus sdkStatus = new SdkStatus(
                SdkStatus.StatusCode.GENERAL_ERROR, reason);
            throw new SdkEncodingException(sdkStatus);
        }
        return result;
    }

    public static byte[] decodeBase64(String value) throws SdkEncodingException {
        byte[] result;
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad input, and that lands
            // in this catch.
            result = Base64.decode(value, Base64.NO_WRAP);
        } catch (Exception e) {
            SdkReason reason = new SdkReason(
                    1, "Error while decode base64.");
            SdkStatus sdkStatus = new SdkStatus(
                    SdkStatus.StatusCode.GENERAL_ERROR, reason);
            throw new SdkEncodingException(sdkStatus);
        }
        return result;
    }

    public static Certificate parseCertificate(String value) {
        byte[] bytes;
        try {
            bytes = SdkUtils.decodeBase64(value);
        } catch (SdkEncodingException e) {
            // After a decode failure the factory gets no bytes, so its parse fails and the catch
            // below leaves cert null.
            bytes = new byte[0];
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        X509Certificate cert = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(stream);
        } catch (Exception error) {
            // an unparsable certificate yields null
        }
        return cert;
    }

    public static SdkStatus createError(StatusCode code, String args) {
        return createErrorWithCause(code, args, null);
    }

    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        // The inverse of longToBytes: reads exactly the first eight bytes big-endian, and a
        // shorter array throws.
        for (int i = 0; i < 8; i++) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    public static SdkStatus createErrorWithCause( StatusCode errno,
                                                 String message, Throwable cause) {
        // The status code is always CORE_ERROR, and errno supplies only the reason code, so
        // FILE_NOT_FOUND gives reason code 21.
        return buildResult(SdkStatus.StatusCode.CORE_ERROR  , errno.getCode() , message, cause );
    }

}
