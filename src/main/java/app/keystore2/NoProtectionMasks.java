package app.keystore2;

/**
 * The v2 twin of app.keystore.KeyBytes: nine 16-byte masks, with the same values.
 */
final class NoProtectionMasks {
    static final byte[] a = new byte[16];
    static final byte[] b = new byte[16];
    static final byte[] c = new byte[16];
    static final byte[] d = new byte[16];
    static final byte[] e = new byte[16];
    static final byte[] f = new byte[16];
    static final byte[] g = new byte[16];
    static final byte[] h = new byte[16];
    static final byte[] i = new byte[16];
}
