package crypto;

import crypto2.AesCipher;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode (AES/CTR/NoPadding), with a loaded key and IV or with the key and IV given
 * on each call. Its callers need both of its properties: data of any length keeps its length,
 * and decrypting then encrypting gives back the same bytes, as the keystores rely on when they
 * derive a table secret from a master key and later recover the master key from it. Hashing and
 * random bytes come from crypto2.AesCipher.
 */
public class CryptoEngine {
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    private final AesCipher aes;
    private byte[] loadedKey;
    private byte[] loadedIv;

    public CryptoEngine() throws CryptoEngineException {
        try {
            aes = new AesCipher();
            Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            throw new CryptoEngineException(e);
        }
    }

    public static byte[] randomBytes(int length) throws CryptoEngineException {
        try {
            return AesCipher.randomBytes(length);
        } catch (Exception e) {
            throw new CryptoEngineException(e);
        }
    }

    public byte[] hash(byte[] data) throws CryptoEngineException {
        try {
            return aes.sha256(data);
        } catch (Exception e) {
            throw new CryptoEngineException(e);
        }
    }

    private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws CryptoEngineException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoEngineException(e);
        }
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws CryptoEngineException {
        return run(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws CryptoEngineException {
        return run(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /** Keeps the IV and key that encryptNonce and decryptNonce use. */
    public void loadKey(byte[] iv, byte[] key) {
        loadedIv = iv.clone();
        loadedKey = key.clone();
    }

    public byte[] encryptNonce(byte[] data) throws CryptoEngineException {
        return run(Cipher.ENCRYPT_MODE, data, loadedKey, loadedIv);
    }

    public byte[] decryptNonce(byte[] data) throws CryptoEngineException {
        return run(Cipher.DECRYPT_MODE, data, loadedKey, loadedIv);
    }
}
