/*
 * Shared base for CipherEngine implementations: it holds a CryptoEngine created by initCrypto and
 * uses it for hashing, random bytes and file payload encryption. encrypt and decrypt build a
 * 16-byte tag for each file by hashing the file's key bytes followed by the subclass's loadIv
 * data. They then pass nonce, tag and payload to the engine and store the result back into the
 * FileInfo. initCrypto must run before any method that uses the engine.
 */
package app.keystore;

import crypto.CryptoEngine;
import crypto.CryptoEngineException;
import sdk.model.FileInfo;
import sdk.model.SecurityCategory;
import crypto.CipherEngine;
import crypto2.CryptoException;

public abstract class BaseCipher implements CipherEngine
{
    /**
     * Null until initCrypto runs; subclasses reach it only through the methods below.
     */
    private CryptoEngine crypto;
    /**
     * Package-visible so a subclass's configure can record the active category.
     */
    SecurityCategory protection;

    // no-op by default
    protected void setAlias(String ivAlias) {
    }

    protected abstract byte[] loadIv(int keyId) throws CryptoException;

    @Override
    public byte[] generateIv() throws CryptoException {
        // 16 bytes is the AES block size, the IV length that CBC needs in AndroidKeyStoreCipher.
        return generateRandomBytes(16);
    }

    @Override
    public byte[] computeMac(byte[] data) throws CryptoException {
        try {
            return crypto.hash(data);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public void encrypt(int kd, FileInfo fileInfo) throws CryptoException {
        try {
            byte[] tag = computeTag(kd, fileInfo);
            fileInfo.setPayload(crypto.encrypt(fileInfo.getNonce(), tag, fileInfo.getPayload()));
        } catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public void decrypt(int kd, FileInfo fileInfo) throws CryptoException {
        try {
            byte[] tag = computeTag(kd, fileInfo);
            fileInfo.setPayload(crypto.decrypt(fileInfo.getNonce(), tag, fileInfo.getPayload()));
        } catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * The file key comes first and the IV data second, and the hash is cut to its first 16 bytes.
     * For example, a 16-byte file key plus the 32 bytes cached by AndroidKeyStoreCipher hash 48
     * bytes of content. Encrypt and decrypt must see the same key bytes and IV data for their tags
     * to match.
     */
    private byte[] computeTag(int keyId, FileInfo fileInfo) throws CryptoException {
        try {
            byte[] payload = fileInfo.getKey();
            byte[] ivData = loadIv(keyId);
            byte[] content = new byte[payload.length + ivData.length];

            System.arraycopy(payload, 0, content, 0, payload.length);
            System.arraycopy(ivData, 0, content, payload.length, ivData.length);
            byte[] sha = crypto.hash(content);
            byte[] tag = new byte[16];
            System.arraycopy(sha, 0, tag, 0, 16);
            return tag;
        } catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    protected byte[] generateRandomBytes(int length) throws CryptoException {
        try {
            return CryptoEngine.randomBytes(length);
        } catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Each call replaces the engine with a new one; AndroidKeyStoreCipher calls it at the start of
     * configure.
     */
    void initCrypto() throws CryptoException {
        try {
            crypto = new CryptoEngine();
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }

    }

}
