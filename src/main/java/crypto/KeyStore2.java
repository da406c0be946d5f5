package crypto;

import errors.KeyStoreFailure;
import sdk.model.FileInfo;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;

/**
 * A keystore of the SDK core's secure storage: it holds keys by id, wraps and imports them, and
 * encrypts, decrypts and authenticates stored entries with them.
 */
public interface KeyStore2 {
    void initialize(SecurityCategory securityCategory, KeystoreUsage usage) throws KeyStoreFailure;

    boolean usesSoftwareKeys();

    boolean requiresKeyAuthentication();

    byte[] generateRandom() throws KeyStoreFailure;

    byte[] generateIv() throws KeyStoreFailure;

    void importKey(int keyId, byte[] wrapped, byte[] iv, byte[] key) throws KeyStoreFailure;

    void importWrappedKey(int keyId, byte[] wrapped, byte[] iv) throws KeyStoreFailure;

    byte[] exportWrappedKey(int keyId, byte[] iv) throws KeyStoreFailure;

    byte[] wrapKey(int keyId, byte[] iv, byte[] key) throws KeyStoreFailure;

    void encrypt(int keyId, FileInfo entry) throws KeyStoreFailure;

    void decrypt(int keyId, FileInfo entry) throws KeyStoreFailure;

    byte[] computeMac(byte[] data) throws KeyStoreFailure;
}
