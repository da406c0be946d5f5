/*
 * Two-way byte transformation contract: encrypt and decrypt whole byte arrays.
 */
package crypto;

public interface ByteCodec {
    byte[] encrypt(byte[] data) throws Exception;

    byte[] decrypt(byte[] data) throws Exception;
}
