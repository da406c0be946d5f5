package crypto;

import crypto2.AesCipher;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode (AES/CTR/NoPadding), with a loaded key and IV or with the key and IV given
 * on each call. Its callers need both of its properties: data of any length keeps its length,
 * and decrypting then encrypting gives back the same bytes, as the keystores rely on when they
 * derive a table secret from a master key and later recover the master key from it. Hashing and
 * random bytes come from crypto2.AesCipher.
 *
 * For the reader protocol's secure channel (app.apdu.SecureChannel) it also keeps a current key
 * (first the file's, then the session's) for AES blocks (encrypt, AES/ECB) and AES/CBC
 * (encryptCbc, decryptCbc), and a MAC key for a CBC-MAC chained from message to message (setIv,
 * updateMac, getMac).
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

    private byte[] key;
    private byte[] macKey;
    private byte[] macIv;
    private byte[] mac;

    private static byte[] block(int mode, String transformation, byte[] data, byte[] key, byte[] iv)
            throws CryptoEngineException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoEngineException(e);
        }
    }

    /** The key that encrypt, encryptCbc and decryptCbc use until deriveSessionKeys replaces it. */
    public void setKey(byte[] key) {
        this.key = key.clone();
    }

    /** AES of whole blocks under the current key. */
    public byte[] encrypt(byte[] data) throws CryptoEngineException {
        return block(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", data, key, null);
    }

    public byte[] encryptCbc(byte[] data, byte[] iv) throws CryptoEngineException {
        return block(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
    }

    public byte[] decryptCbc(byte[] data, byte[] iv) throws CryptoEngineException {
        return block(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
    }

    /**
     * The session keys, each the current key's encryption of (key XOR challenge) XOR its
     * constant: ivC gives the MAC key, ivE the key that then replaces the current one.
     */
    public void deriveSessionKeys(byte[] sessionKey, byte[] challenge, byte[] ivC, byte[] ivE) throws CryptoEngineException {
        byte[] forMac = new byte[16];
        byte[] forEnc = new byte[16];
        for (int i = 0; i < 16; i++) {
            forMac[i] = (byte) (sessionKey[i] ^ challenge[i] ^ ivC[i]);
            forEnc[i] = (byte) (sessionKey[i] ^ challenge[i] ^ ivE[i]);
        }
        macKey = encrypt(forMac);
        key = encrypt(forEnc);
    }

    /** The IV the MAC chain starts from. */
    public void setIv(byte[] iv) throws CryptoEngineException {
        if (iv.length != 16) {
            throw new CryptoEngineException(new IllegalArgumentException("IV of " + iv.length + " bytes"));
        }
        macIv = iv.clone();
    }

    /**
     * The CBC-MAC under the MAC key of the first length bytes (zero-padded to whole blocks),
     * chained from the given MAC, or from the IV when there is none yet. getMac returns its last
     * block.
     */
    public void updateMac(byte[] data, int length, byte[] chain) throws CryptoEngineException {
        byte[] padded = new byte[(length + 15) / 16 * 16];
        System.arraycopy(data, 0, padded, 0, length);
        byte[] out = block(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", padded, macKey, chain != null ? chain : macIv);
        mac = Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    public byte[] getMac() {
        return mac.clone();
    }

    /** Forgets the keys, the IV and the MAC. */
    public void clear() {
        key = null;
        macKey = null;
        macIv = null;
        mac = null;
    }
}
