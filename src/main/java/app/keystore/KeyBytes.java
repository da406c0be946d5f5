/*
 * Holds nine package-visible static 16-byte arrays, keyTableA through keyTableI, allocated here
 * but never filled; final fixes only each reference, not the contents.
 */
package app.keystore;

final class KeyBytes
{
    static final byte[] keyTableA = new byte[16];

    static final byte[] keyTableB = new byte[16];

    static final byte[] keyTableC = new byte[16];

    static final byte[] keyTableD = new byte[16];

    static final byte[] keyTableE = new byte[16];

    static final byte[] keyTableF = new byte[16];

    static final byte[] keyTableG = new byte[16];

    static final byte[] keyTableH = new byte[16];

    static final byte[] keyTableI = new byte[16];

}
