package app.keystore2;

/**
 * The v2 twin of app.keystore.ByteTables: eighteen 32-byte masks, with the same values.
 */
final class SoftwareProtectionMasks {
    static final byte[] a = new byte[32];
    static final byte[] b = new byte[32];
    static final byte[] c = new byte[32];
    static final byte[] d = new byte[32];
    static final byte[] e = new byte[32];
    static final byte[] f = new byte[32];
    static final byte[] g = new byte[32];
    static final byte[] h = new byte[32];
    static final byte[] i = new byte[32];
    static final byte[] j = new byte[32];
    static final byte[] k = new byte[32];
    static final byte[] l = new byte[32];
    static final byte[] m = new byte[32];
    static final byte[] n = new byte[32];
    static final byte[] o = new byte[32];
    static final byte[] p = new byte[32];
    static final byte[] q = new byte[32];
    static final byte[] r = new byte[32];
}
