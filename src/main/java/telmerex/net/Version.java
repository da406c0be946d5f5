/*
 * Supplies a fixed user-agent string.
 */
package telmerex.net;

public final class Version {
    public static String userAgent() {
        return "okhttp/3.6.0";
    }
}
