package crypto2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The class for performing symmetric cryptography operations using AES in CBC mode.
 * A PKCS5 padding is configured as default.
 */
public final class AesCipher {
    /**
     * MessageDigest instance
     */
    private MessageDigest digest;


    private byte[] iv;
    private byte[] key;

    private final Object lock = new Object();

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    private Cipher encryptCipher;
    private Cipher decryptCipher;


    /**
     * Crypto lib initialization.
     */
    public AesCipher() throws CryptoException {
        // Each getInstance throws a GeneralSecurityException when no provider offers the
        // transformation. Construction therefore fails at once if a needed AES mode or SHA-256 is
        // missing, rather than on a later call.
        try {

            // The returned instances are not kept.
            Cipher.getInstance("AES/ECB/NoPadding");
            Cipher.getInstance("AES/CBC/NoPadding");
            // Encryption and decryption use separate instances because a Cipher holds one mode at
            // a time, and each keeps its own init state.
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        } catch (Exception e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        }
    }

    /**
     * Uses the current keySpec and ivSpec fields, which only setKey changes.
     */
    private void initDecrypt() throws Exception {
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    }

    /**
     * Generate random bytes.
     *
     * @param desiredLength number of bytes to generate
     * @return byte array with random bytes
     * @throws CryptoException If desiredLength is 0 or produce failed.
     */
    public static byte[] randomBytes(int desiredLength) throws CryptoException {
        // Only zero is rejected here. A negative length throws NegativeArraySizeException below,
        // outside the try, so it is not wrapped.
        if (desiredLength == 0)
            throw new CryptoException("Wrong length");
        
        // Generate random 
        byte[] bytes = new byte[desiredLength];

        try {
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);
        } catch (Exception e) {
            throw new CryptoException("Error during random generator", e);
        }
        return bytes;
    }



    private void initEncrypt() throws Exception {
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    }

    /**
     * Set the key and initialization vector.
     *
     * @param iv  initialization vector (CBC)
     * @param key AES key
     */
    public void setKey(byte [] iv, byte [] key) throws CryptoException {
        // The copies keep later changes to the caller's arrays out of this instance. A null array
        // throws NullPointerException here, before the try, unwrapped.
        synchronized (lock) {
            this.iv = iv.clone();
            this.key = key.clone();
            try {
                this.keySpec = new SecretKeySpec(this.key, "AES");
                this.ivSpec = new IvParameterSpec(this.iv);
                // AES accepts a 16, 24 or 32 byte key, and CBC needs a 16 byte IV. init rejects
                // anything else, and the error is wrapped as CryptoException.
                initDecrypt();
                initEncrypt();
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }
    }



    /**
     * Decrypt the input data with setup key.
     *
     * @param data data input data to be decrypted
     * @return decrypted the output data
     * @throws CryptoException Decryption is not possible.
     */
    public byte[] decrypt(byte[] data) throws CryptoException {
        synchronized (lock) {
            try {
                // doFinal returns the cipher to its init state. Every call therefore starts again
                // from the key and IV of the last init.
                return decryptCipher.doFinal(data);
            } catch (Exception e) {
                // After a failed doFinal the cipher is initialized again so the next call starts
                // clean. If that init also fails, the doFinal error is still the one reported.
                try {
                    initDecrypt();
                } catch (Exception ignored) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
    }


    /**
     * Decrypt the input data with given key.
     *
     * @param data data input data to be decrypted
     * @param key  AES key
     * @param iv   initialization vector
     * @return decrypted the output data
     * @throws CryptoException Decryption is not possible.
     */
    public byte[] decryptWithKey(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        synchronized (lock) {
            try {
                // These apply to this call only. The shared fields keep their key and IV, and the
                // decrypt cipher is returned to them afterwards.
                IvParameterSpec callIv = new IvParameterSpec(iv);
                SecretKeySpec callKey = new SecretKeySpec(key, "AES");
                decryptCipher.init(Cipher.DECRYPT_MODE, callKey, callIv);
                byte[] result = decryptCipher.doFinal(data);
                if (keySpec != null)
                    initDecrypt();
                return result;
            } catch (Exception e) {
                try {
                    initDecrypt();
                } catch (Exception ignored) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
    }


    /**
     * Encrypt the input data with setup key.
     *
     * @param data input the data to be encrypted
     * @return encrypted the output data
     * @throws CryptoException Encryption is not possible.
     */
    public byte[] encrypt(byte[] data) throws CryptoException {
        synchronized (lock) {
            try {
                return encryptCipher.doFinal(data);
            }catch (Exception e) {
                try {
                    initEncrypt();
                } catch (Exception ignored) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
    }

    /**
     * Encrypt the input data based on the given key.
     *
     * @param data input the data to be encrypted
     * @param key  AES key
     * @param iv   initialization vector
     * @return encrypted the output data
     * @throws CryptoException Encryption is not possible.
     */
    public byte[] encryptWithKey(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        synchronized (lock) {
            try {
                // As in decryptWithKey, these apply to this call only.
                IvParameterSpec callIv = new IvParameterSpec(iv);
                SecretKeySpec callKey = new SecretKeySpec(key, "AES");
                encryptCipher.init(Cipher.ENCRYPT_MODE, callKey, callIv);
                byte[] result = encryptCipher.doFinal(data);
                if (keySpec != null)
                    initEncrypt();
                return result;
            } catch (Exception e) {
                try {
                    initEncrypt();
                } catch (Exception ignored) {
                    throw new CryptoException(e);
                }
                throw new CryptoException(e);
            }
        }
    }




    /**
     * Computes SHA-256 hash.
     *
     * @param data The data that needs to be hashed. Cannot be null.
     * @return Hash or Exception
     * @throws CryptoException Hashing is not possible.
     */
    public final byte[] sha256(final byte[] data) throws CryptoException {
        if (data == null)
            throw new CryptoException("Data must not be null");

        // Discards any input left in the shared digest by an earlier use, so the hash covers only
        // data. An empty array is accepted.
        synchronized (lock) {
            digest.reset();
            return digest.digest(data);
        }
    }


}
