/*
 * Holds one CryptoEngine per key id for the NONE security category. writeWrappedKeys XOR-mixes a
 * 16-byte master key with a fixed table chosen by usage and id, loads it together with the given
 * key into a new engine, and stores that engine. encrypt and decrypt then look up the engine by id
 * and replace a FileInfo's payload with the result of processing its nonce. configure must run
 * first, since it sets usage and creates the map; calls made before that fail with a
 * CryptoException wrapping a NullPointerException.
 */
package app.keystore;

import android.util.SparseArray;

import crypto2.CryptoException;
import crypto.CryptoEngine;
import sdk.model.FileInfo;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;

public class KeyStoreScNone extends BaseCipher {

    private KeystoreUsage usage;

    /**
     * Created by configure with room for 10 entries; each configure call replaces it and drops
     * every stored engine.
     */
    private SparseArray<CryptoEngine> keys;

    public KeyStoreScNone() {
        setAlias("KeyStoreSc1");
    }

    // Mixes the 16-byte key in place with the table bytes; an empty array on a length mismatch.
    private byte[] scrambleKeyA(byte[] readKey, byte[] registerValues) {
        // Both arrays must be exactly 16 bytes. On any other length an empty array is returned and
        // readKey is left unchanged, so callers get a zero-length value rather than an exception.
        if (readKey.length != registerValues.length) {
            return new byte[]{};
        }

        if (readKey.length != 16) {
            return new byte[]{};
        }

        // Some positions are mixed more than once: byte 0 ends as
        // readKey[0]^registerValues[7]^registerValues[0], and byte 3 ends as
        // readKey[3]^registerValues[3]^registerValues[14].
        readKey[11] = (byte)(readKey[11] ^ registerValues[11]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[3]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[4]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[5]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[6]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[7]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[12]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[0]);
        readKey[1] = (byte)(readKey[1] ^ registerValues[1]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[2]);
        readKey[13] = (byte)(readKey[13] ^ registerValues[13]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[14]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[15]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[9]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[8]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[10]);

        return readKey;
    }

    // Mixes the 16-byte key in place with the table bytes; an empty array on a length mismatch.
    private byte[] scrambleKeyB(byte[] readKey, byte[] registerValues) {
        if (readKey.length != registerValues.length) {
            return new byte[]{};
        }

        if (readKey.length != 16) {
            return new byte[]{};
        }

        // Uses its own order of positions and table indices; as in scrambleKeyA, the input array
        // is changed in place and returned.
        readKey[13] = (byte)(readKey[13] ^ registerValues[6]);
        readKey[7] = (byte)(readKey[7] ^ registerValues[11]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[9]);
        readKey[6] = (byte)(readKey[6] ^ registerValues[7]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[9]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[5]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[5]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[11]);
        readKey[11] = (byte)(readKey[11] ^ registerValues[14]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[10]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[15]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[0]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[4]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[2]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[1]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[5]);

        return readKey;
    }

    @Override
    public byte[] generateKey() throws CryptoException {
        // 16 random bytes, the only length the scramble routines accept.
        return generateRandomBytes(16);
    }

    @Override
    protected byte[] loadIv(int keyId) throws CryptoException {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void writeWrappedKeys(int keyId, byte[] iv, byte[] key, byte[] masterKey) throws CryptoException {
        try {
            byte[] value = null;

            // CORE accepts ids 1 to 7, each with its own table and scrambleKeyA, and READER_PLUGIN
            // accepts 10 and 11 with scrambleKeyB. Anything else throws, and the catch below wraps
            // that throw again.
            if(usage == KeystoreUsage.CORE) {
                switch (keyId) {
                    case 1:
                        // masterKey is mixed in place, so the caller's array is altered.
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableA);
                        break;
                    case 2:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableB);
                        break;
                    case 3:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableC);
                        break;
                    case 4:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableD);
                        break;
                    case 5:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableE);
                        break;
                    case 6:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableF);
                        break;
                    case 7:
                        value = scrambleKeyA(masterKey, KeyBytes.keyTableG);
                        break;
                    default:
                        throw new CryptoException("Unknown ID");
                }
            }
            else if(usage == KeystoreUsage.READER_PLUGIN) {
                switch (keyId) {
                    case 10:
                        value = scrambleKeyB(masterKey, KeyBytes.keyTableH);
                        break;
                    case 11:
                        value = scrambleKeyB(masterKey, KeyBytes.keyTableI);
                        break;
                    default:
                        throw new CryptoException("Unknown ID");
                }
            }
            else {
                throw new CryptoException("Unknown Keystore Usage");
            }

            // If the scramble returned an empty array because of a length mismatch, that empty
            // value is handed to loadKey unchanged.
            CryptoEngine engine = new CryptoEngine();
            engine.loadKey(key, value);
            // SparseArray.append stores the engine under keyId; a second write for the same id
            // replaces the earlier engine.
            keys.append(keyId, engine);
        }
        catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public void writeUnwrappedKeys(int keyId, byte[] nonce, byte[] key) throws CryptoException {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void configure(SecurityCategory protection, KeystoreUsage usage) throws CryptoException {
        super.initCrypto();

        // Only NONE is accepted. usage is not checked here, so an unsupported usage shows up later
        // in writeWrappedKeys as an unknown usage.
        if (protection != SecurityCategory.NONE) {
            throw new CryptoException("Only SC None is supported");
        }

        this.protection = protection;
        try {
            this.usage = usage;
            keys = new SparseArray<>(10);
        }
        catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public void encrypt(int keyId, FileInfo info) throws CryptoException {
        try {
            CryptoEngine engine = keys.get(keyId);
            // An id with no stored engine gives null and then a NullPointerException, which the
            // catch turns into a CryptoException; the payload is set only on success.
            byte[] result = engine.encryptNonce(info.getNonce());
            info.setPayload(result);
        }
        catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public byte[] deriveTableSecret(int inputKey, byte[] nonce, byte[] masterKey) throws CryptoException {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public byte[] wrapTableSecret(int exportKey, byte[] nonce) throws CryptoException {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void decrypt(int keyId, FileInfo info) throws CryptoException {
        try {
            CryptoEngine engine = keys.get(keyId);
            // Same lookup rules as encrypt; the payload is replaced by the decrypted nonce.
            byte[] result = engine.decryptNonce(info.getNonce());
            info.setPayload(result);
        }
        catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public boolean usesKeyVersion() {
        return false;
    }

    @Override
    public boolean isUnprotected() {
        // Reports this store as unprotected.
        return true;
    }
}
