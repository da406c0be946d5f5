package crypto;

import crypto2.CryptoException;
import sdk.model.FileInfo;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;

/**
 * A keystore that protects the reader plugin's tables: it holds each table's key material under a
 * secret label and encrypts, decrypts and authenticates the table's records with it.
 */
public interface CipherEngine {
    void configure(SecurityCategory protection, KeystoreUsage usage) throws CryptoException;

    /** True when no table secret is kept. */
    boolean isUnprotected();

    /** True when the keys stay inside the keystore and only a wrapped table secret is stored. */
    boolean usesKeyVersion();

    byte[] generateKey() throws CryptoException;

    byte[] generateIv() throws CryptoException;

    /** Loads a table's key from its stored secret, IV and table key. */
    void writeWrappedKeys(int label, byte[] secret, byte[] iv, byte[] key) throws CryptoException;

    /** Loads a table's key from its stored secret and IV. */
    void writeUnwrappedKeys(int label, byte[] secret, byte[] iv) throws CryptoException;

    /** The secret to store for a new table whose key is kept in the table. */
    byte[] deriveTableSecret(int label, byte[] iv, byte[] key) throws CryptoException;

    /** The secret to store for a new table whose key stays in the keystore. */
    byte[] wrapTableSecret(int label, byte[] iv) throws CryptoException;

    void encrypt(int label, FileInfo record) throws CryptoException;

    void decrypt(int label, FileInfo record) throws CryptoException;

    byte[] computeMac(byte[] data) throws CryptoException;
}
