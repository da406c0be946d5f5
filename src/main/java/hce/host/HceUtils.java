package hce.host;

import android.os.Build;
import android.util.Log;

/**
 * Utility functions used within the HCE lib
 */
public final class HceUtils {

    /**
     * Convert one byte to a string with the hex characters
     *
     * @param b the byte to convert
     * @return the hex string
     */
    public static String toHex(byte b) {
        // A byte always gives two uppercase digits, and negative bytes print unsigned, e.g. (byte)
        // -1 gives "FF".
        return String.format("%02X", b);
    }

    /**
     * Convert an array of bytes to a string with the hex characters
     *
     * @param bytes the binary to convert
     * @return the hex string
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string instead of an exception.
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(toHex(b));
            }
        }

        return sb.toString();
    }

    /**
     * Print a line to logcat
     *
     * @param title title of the message
     * @param msg   the logs message
     */
    public static void logVerbose(String title, String msg) {
        Log.v("ACME-HCE-Lib", title + ":" + msg);
    }

    /**
     * Logs the exception in the android console
     *
     * @param title title of the message
     * @param t the exception to print
     */
    public static void logException(String title, Throwable t) {
        // A null throwable still logs the title, just without a message.
        if (t != null) {
            Log.v("ACME-HCE-Lib", title + ":Exception: " + t.getLocalizedMessage());
        } else {
            Log.v("ACME-HCE-Lib", title + ":Exception");
        }
    }

    /**
     * Provides an indication about whether this is an emulator or device.
     * @return true if emulator.
     */
    public static final boolean isEmulator() {
        // This is a guess from build strings, and any single match reports an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Convert the lower 32 bits of a long to 4 big-endian bytes
     *
     * @param l the value to convert
     * @return the 4 bytes
     */
    public static byte[] longToBytes(long l) {
        // Bits above 31 are dropped, e.g. 0x100000102L gives 00 00 01 02.
        byte[] result = new byte[4];
        result[0] = (byte) (l >> 24 & 0xFF);
        result[1] = (byte) (l >> 16 & 0xFF);
        result[2] = (byte) (l >> 8 & 0xFF);
        result[3] = (byte) (l & 0xFF);
        return result;
    }


}
