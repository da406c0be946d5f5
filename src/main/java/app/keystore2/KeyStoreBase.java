package app.keystore2;

import crypto.CryptoEngine;
import crypto.KeyStore2;
import errors.KeyStoreFailure;
import sdk.model.FileInfo;
import sdk.model.SecurityCategory;

/**
 * What the SDK core's keystores share (the twin of the reader plugin's app.keystore.BaseCipher):
 * an entry is encrypted under a tag derived from its key and the stored key bytes of its id.
 */
public abstract class KeyStoreBase implements KeyStore2 {
    protected SecurityCategory securityCategory;
    private String name;
    private CryptoEngine crypto;

    protected void setName(String name) {
        this.name = name;
    }

    /** Forgets the category and starts a new crypto engine. */
    protected void reset() throws KeyStoreFailure {
        securityCategory = null;
        try {
            crypto = new CryptoEngine();
        } catch (Exception ex) {
            throw new KeyStoreFailure(ex);
        }
    }

    protected abstract byte[] getKeyBytes(int keyId) throws KeyStoreFailure;

    protected byte[] randomBytes(int length) throws KeyStoreFailure {
        try {
            return CryptoEngine.randomBytes(length);
        } catch (Exception ex) {
            throw new KeyStoreFailure(ex);
        }
    }

    @Override
    public byte[] generateIv() throws KeyStoreFailure {
        return randomBytes(16);
    }

    @Override
    public byte[] computeMac(byte[] data) throws KeyStoreFailure {
        try {
            return crypto.hash(data);
        } catch (Exception ex) {
            throw new KeyStoreFailure(ex);
        }
    }

    @Override
    public void encrypt(int keyId, FileInfo entry) throws KeyStoreFailure {
        try {
            entry.setPayload(crypto.encrypt(entry.getNonce(), tag(keyId, entry), entry.getPayload()));
        } catch (Exception ex) {
            throw new KeyStoreFailure(ex);
        }
    }

    @Override
    public void decrypt(int keyId, FileInfo entry) throws KeyStoreFailure {
        try {
            entry.setPayload(crypto.decrypt(entry.getNonce(), tag(keyId, entry), entry.getPayload()));
        } catch (Exception ex) {
            throw new KeyStoreFailure(ex);
        }
    }

    /** The first 16 bytes of SHA-256 over the entry's key and the id's key bytes. */
    private byte[] tag(int keyId, FileInfo entry) throws Exception {
        byte[] key = entry.getKey();
        byte[] keyBytes = getKeyBytes(keyId);
        byte[] content = new byte[key.length + keyBytes.length];
        System.arraycopy(key, 0, content, 0, key.length);
        System.arraycopy(keyBytes, 0, content, key.length, keyBytes.length);
        byte[] tag = new byte[16];
        System.arraycopy(crypto.hash(content), 0, tag, 0, 16);
        return tag;
    }
}
