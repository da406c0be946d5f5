/*
 * Stores key material per key id for two protection categories, NO_PROTECTION and SW_PROTECTION.
 * It does so by XOR-mixing a caller's 32-byte key with one of several fixed byte tables and
 * passing the result to a CryptoEngine. configure must run first, because it sets protection and
 * usage and builds the engine, and the later calls read all three. maskForProtection picks a table
 * family by protection, maskNoProtection or maskSwProtection picks a table by usage and key id,
 * and a scrambleKey method mixes it in. writeWrappedKeys and deriveTableSecret store bytes per id
 * in the keys map, which loadIv reads back.
 */
package app.keystore;

import android.util.SparseArray;

import crypto2.CryptoException;
import crypto.CryptoEngine;
import crypto.CryptoEngineException;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;

public class KeyStoreScNoProtection extends BaseCipher {
    /**
     * Set by configure to CORE or READER_PLUGIN; it decides which key ids are accepted and which
     * table set and scramble routine are used.
     */
    private KeystoreUsage usage;
    /**
     * Created by configure and null until then, so encrypt and decrypt end in a
     * NullPointerException, not a CryptoException, if configure was skipped.
     */
    private CryptoEngine cipher;

    /**
     * Bytes kept per key id: either the encrypted result of writeWrappedKeys or the random 32-byte
     * key of deriveTableSecret. A later put for the same id replaces the earlier entry, and loadIv
     * returns whichever is current.
     */
    private SparseArray<byte[]> keys = new SparseArray<>();

    public KeyStoreScNoProtection() {
        setAlias("KeyStoreSc23");
    }

    // Mixes the 32-byte key in place with the table bytes in a fixed order.
    private byte[] scrambleKeyA(byte[] readKey, byte[] registerValues) {
        // Each of the 32 key positions is XORed with exactly one table byte, and each table index
        // 0 to 31 is read once, so both arrays need at least 32 bytes or an
        // ArrayIndexOutOfBoundsException is thrown. Example: readKey[1]=0x0F with
        // registerValues[29]=0x3C becomes 0x33. Running it again with the same table restores the
        // key, since XOR undoes itself.
        readKey[1] = (byte)(readKey[1] ^ registerValues[29]);
        readKey[25] = (byte)(readKey[25] ^ registerValues[11]);
        readKey[17] = (byte)(readKey[17] ^ registerValues[5]);
        readKey[23] = (byte)(readKey[23] ^ registerValues[31]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[6]);
        readKey[18] = (byte)(readKey[18] ^ registerValues[3]);
        readKey[6] = (byte)(readKey[6] ^ registerValues[21]);
        readKey[27] = (byte)(readKey[27] ^ registerValues[30]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[15]);
        readKey[12] = (byte)(readKey[12] ^ registerValues[24]);
        readKey[31] = (byte)(readKey[31] ^ registerValues[26]);
        readKey[26] = (byte)(readKey[26] ^ registerValues[27]);
        readKey[7] = (byte)(readKey[7] ^ registerValues[9]);
        readKey[22] = (byte)(readKey[22] ^ registerValues[23]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[10]);
        readKey[24] = (byte)(readKey[24] ^ registerValues[2]);
        readKey[20] = (byte)(readKey[20] ^ registerValues[7]);
        readKey[21] = (byte)(readKey[21] ^ registerValues[1]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[14]);
        readKey[16] = (byte)(readKey[16] ^ registerValues[0]);
        readKey[28] = (byte)(readKey[28] ^ registerValues[16]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[17]);
        readKey[11] = (byte)(readKey[11] ^ registerValues[25]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[13]);
        readKey[5] = (byte)(readKey[5] ^ registerValues[18]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[8]);
        readKey[29] = (byte)(readKey[29] ^ registerValues[20]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[12]);
        readKey[19] = (byte)(readKey[19] ^ registerValues[4]);
        readKey[13] = (byte)(readKey[13] ^ registerValues[22]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[19]);
        readKey[30] = (byte)(readKey[30] ^ registerValues[28]);

        // Returns the same array object it was given, already changed, not a copy.
        return readKey;
    }

    private byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws CryptoException {
        try {
            // Rewraps CryptoEngineException as CryptoException, so callers handle a single
            // exception type.
            return cipher.encrypt(key, iv, data);
        }
        catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    private byte[] maskForProtection(int key, byte[] key_value) throws CryptoException {
        if (this.protection == SecurityCategory.NO_PROTECTION) {
            return maskNoProtection(key, key_value);
        }
        else if (this.protection == SecurityCategory.SW_PROTECTION) {
            return maskSwProtection(key, key_value);
        }
        throw new CryptoException("Error");
    }

    // Mixes the 32-byte key in place with the table bytes in a fixed order.
    private byte[] scrambleKeyB(byte[] readKey, byte[] registerValues) {
        // Uses a different position-to-table pairing than scrambleKeyA; here readKey[30] takes
        // registerValues[29]. Again every one of the 32 positions and table indices is used once,
        // so 32-byte arrays are required and the input is overwritten.
        readKey[30] = (byte)(readKey[30] ^ registerValues[29]);
        readKey[25] = (byte)(readKey[25] ^ registerValues[27]);
        readKey[26] = (byte)(readKey[26] ^ registerValues[7]);
        readKey[19] = (byte)(readKey[19] ^ registerValues[4]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[22]);
        readKey[5] = (byte)(readKey[5] ^ registerValues[5]);
        readKey[1] = (byte)(readKey[1] ^ registerValues[25]);
        readKey[20] = (byte)(readKey[20] ^ registerValues[11]);
        readKey[6] = (byte)(readKey[6] ^ registerValues[31]);
        readKey[27] = (byte)(readKey[27] ^ registerValues[0]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[1]);
        readKey[11] = (byte)(readKey[11] ^ registerValues[26]);
        readKey[13] = (byte)(readKey[13] ^ registerValues[28]);
        readKey[24] = (byte)(readKey[24] ^ registerValues[10]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[30]);
        readKey[7] = (byte)(readKey[7] ^ registerValues[21]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[13]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[16]);
        readKey[29] = (byte)(readKey[29] ^ registerValues[18]);
        readKey[12] = (byte)(readKey[12] ^ registerValues[9]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[15]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[3]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[23]);
        readKey[31] = (byte)(readKey[31] ^ registerValues[20]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[6]);
        readKey[22] = (byte)(readKey[22] ^ registerValues[14]);
        readKey[23] = (byte)(readKey[23] ^ registerValues[2]);
        readKey[16] = (byte)(readKey[16] ^ registerValues[17]);
        readKey[21] = (byte)(readKey[21] ^ registerValues[12]);
        readKey[28] = (byte)(readKey[28] ^ registerValues[19]);
        readKey[17] = (byte)(readKey[17] ^ registerValues[8]);
        readKey[18] = (byte)(readKey[18] ^ registerValues[24]);

        return readKey;
    }

    private byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws CryptoException {
        try {
            // Mirror of encrypt: it passes its arguments to the engine unchanged and rewraps the
            // engine exception in the same way.
            return cipher.decrypt(key, iv, data);
        }
        catch (CryptoEngineException ex) {
            throw new CryptoException(ex);
        }
    }

    private byte[] maskNoProtection(int key, byte[] key_value) throws CryptoException {
        byte[] outmask = null;

        // CORE accepts ids 1 to 7 and READER_PLUGIN accepts ids 10 and 11, each id with its own
        // table. CORE id 3 selects byteTableC and is mixed by scrambleKeyA, while READER_PLUGIN id
        // 11 selects byteTableI with scrambleKeyB. Any other id or usage throws before key_value
        // is touched.
        if (usage == KeystoreUsage.CORE) {
            byte[] mask = null;
            switch (key) {
                case 1:
                    mask = ByteTables.byteTableA;
                    break;
                case 2:
                    mask = ByteTables.byteTableB;
                    break;
                case 3:
                    mask = ByteTables.byteTableC;
                    break;
                case 4:
                    mask = ByteTables.byteTableD;
                    break;
                case 5:
                    mask = ByteTables.byteTableE;
                    break;
                case 6:
                    mask = ByteTables.byteTableF;
                    break;
                case 7:
                    mask = ByteTables.byteTableG;
                    break;
                default:
                    throw new CryptoException("Error");

            }
            // key_value is changed in place, so after this call the caller's array no longer holds
            // the original key.
            outmask = scrambleKeyA(key_value, mask);
        }
        else if (usage == KeystoreUsage.READER_PLUGIN) {
            byte[] mask = null;
            switch (key) {
                case 10:
                    mask = ByteTables.byteTableH;
                    break;
                case 11:
                    mask = ByteTables.byteTableI;
                    break;
                default:
                    throw new CryptoException("Error");
            }
            outmask = scrambleKeyB(key_value, mask);
        }
        else {
            throw new CryptoException("Error");
        }
        return outmask;
    }

    // Mixes the 32-byte key in place with the table bytes in a fixed order.
    private byte[] scrambleKeyC(byte[] readKey, byte[] registerValues) {
        // Same contract as the other scramble routines: all 32 positions, each table index once,
        // changed in place. It has its own pairing and is reached only for SW_PROTECTION CORE
        // keys.
        readKey[4] = (byte)(readKey[4] ^ registerValues[19]);
        readKey[12] = (byte)(readKey[12] ^ registerValues[28]);
        readKey[16] = (byte)(readKey[16] ^ registerValues[13]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[18]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[14]);
        readKey[27] = (byte)(readKey[27] ^ registerValues[23]);
        readKey[21] = (byte)(readKey[21] ^ registerValues[12]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[10]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[8]);
        readKey[28] = (byte)(readKey[28] ^ registerValues[11]);
        readKey[6] = (byte)(readKey[6] ^ registerValues[20]);
        readKey[26] = (byte)(readKey[26] ^ registerValues[21]);
        readKey[17] = (byte)(readKey[17] ^ registerValues[5]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[4]);
        readKey[29] = (byte)(readKey[29] ^ registerValues[29]);
        readKey[19] = (byte)(readKey[19] ^ registerValues[17]);
        readKey[20] = (byte)(readKey[20] ^ registerValues[27]);
        readKey[23] = (byte)(readKey[23] ^ registerValues[24]);
        readKey[5] = (byte)(readKey[5] ^ registerValues[25]);
        readKey[13] = (byte)(readKey[13] ^ registerValues[15]);
        readKey[22] = (byte)(readKey[22] ^ registerValues[6]);
        readKey[24] = (byte)(readKey[24] ^ registerValues[7]);
        readKey[25] = (byte)(readKey[25] ^ registerValues[26]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[16]);
        readKey[1] = (byte)(readKey[1] ^ registerValues[9]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[2]);
        readKey[7] = (byte)(readKey[7] ^ registerValues[31]);
        readKey[11] = (byte)(readKey[11] ^ registerValues[3]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[30]);
        readKey[18] = (byte)(readKey[18] ^ registerValues[1]);
        readKey[30] = (byte)(readKey[30] ^ registerValues[22]);
        readKey[31] = (byte)(readKey[31] ^ registerValues[0]);

        return readKey;
    }

    private byte[] maskSwProtection(int key, byte[] key_value) throws CryptoException {
        byte[] outmask = null;

        // Same id rules as maskNoProtection but with the SW_PROTECTION tables. CORE ids 1 to 7 map
        // to byteTableJ through byteTableP with scrambleKeyC, and READER_PLUGIN ids 10 and 11 map
        // to byteTableQ and byteTableR with scrambleKeyD.
        if (usage == KeystoreUsage.CORE) {
            byte[] mask = null;
            switch (key) {
                case 1:
                    mask = ByteTables.byteTableJ;
                    break;
                case 2:
                    mask = ByteTables.byteTableK;
                    break;
                case 3:
                    mask = ByteTables.byteTableL;
                    break;
                case 4:
                    mask = ByteTables.byteTableM;
                    break;
                case 5:
                    mask = ByteTables.byteTableN;
                    break;
                case 6:
                    mask = ByteTables.byteTableO;
                    break;
                case 7:
                    mask = ByteTables.byteTableP;
                    break;
                default:
                    throw new CryptoException("Error");
            }
            outmask = scrambleKeyC(key_value, mask);
        }
        else if (usage == KeystoreUsage.READER_PLUGIN) {
            byte[] mask = null;
            switch (key) {
                case 10:
                    mask = ByteTables.byteTableQ;
                    break;
                case 11:
                    mask = ByteTables.byteTableR;
                    break;
                default:
                    throw new CryptoException("Error");
            }
            outmask = scrambleKeyD(key_value, mask);
        }
        else {
            throw new CryptoException("Error");
        }
        return outmask;
    }

    // Mixes the 32-byte key in place with the table bytes in a fixed order.
    private byte[] scrambleKeyD(byte[] readKey, byte[] registerValues)
    {
        // Pairing used only for SW_PROTECTION READER_PLUGIN keys; like the others it needs 32-byte
        // arrays and overwrites readKey.
        readKey[18] = (byte)(readKey[18] ^ registerValues[11]);
        readKey[9] = (byte)(readKey[9] ^ registerValues[27]);
        readKey[5] = (byte)(readKey[5] ^ registerValues[24]);
        readKey[3] = (byte)(readKey[3] ^ registerValues[26]);
        readKey[26] = (byte)(readKey[26] ^ registerValues[0]);
        readKey[2] = (byte)(readKey[2] ^ registerValues[29]);
        readKey[16] = (byte)(readKey[16] ^ registerValues[5]);
        readKey[30] = (byte)(readKey[30] ^ registerValues[25]);
        readKey[21] = (byte)(readKey[21] ^ registerValues[21]);
        readKey[23] = (byte)(readKey[23] ^ registerValues[14]);
        readKey[14] = (byte)(readKey[14] ^ registerValues[2]);
        readKey[0] = (byte)(readKey[0] ^ registerValues[16]);
        readKey[7] = (byte)(readKey[7] ^ registerValues[18]);
        readKey[8] = (byte)(readKey[8] ^ registerValues[23]);
        readKey[24] = (byte)(readKey[24] ^ registerValues[30]);
        readKey[20] = (byte)(readKey[20] ^ registerValues[1]);
        readKey[11] = (byte)(readKey[11] ^ registerValues[12]);
        readKey[13] = (byte)(readKey[13] ^ registerValues[8]);
        readKey[27] = (byte)(readKey[27] ^ registerValues[7]);
        readKey[19] = (byte)(readKey[19] ^ registerValues[19]);
        readKey[17] = (byte)(readKey[17] ^ registerValues[6]);
        readKey[31] = (byte)(readKey[31] ^ registerValues[15]);
        readKey[15] = (byte)(readKey[15] ^ registerValues[13]);
        readKey[29] = (byte)(readKey[29] ^ registerValues[31]);
        readKey[25] = (byte)(readKey[25] ^ registerValues[20]);
        readKey[4] = (byte)(readKey[4] ^ registerValues[28]);
        readKey[12] = (byte)(readKey[12] ^ registerValues[9]);
        readKey[10] = (byte)(readKey[10] ^ registerValues[10]);
        readKey[6] = (byte)(readKey[6] ^ registerValues[22]);
        readKey[22] = (byte)(readKey[22] ^ registerValues[3]);
        readKey[28] = (byte)(readKey[28] ^ registerValues[4]);
        readKey[1] = (byte)(readKey[1] ^ registerValues[17]);

        return readKey;
    }

    @Override
    public byte[] generateKey() throws CryptoException {
        // 32 random bytes, the length the scramble routines index through.
        return generateRandomBytes(32);
    }

    @Override
    protected byte[] loadIv(int keyId) throws CryptoException {
        byte[] tmp = keys.get(keyId);
        // SparseArray.get gives null for an id that was never stored, and that case is reported as
        // a CryptoException.
        if(tmp == null)
            throw new CryptoException("Error");

        return tmp;
    }

    @Override
    public void writeWrappedKeys(int keyId, byte[] iv, byte[] key, byte[] masterKey) throws CryptoException {
        // masterKey is mixed in place with the table for keyId, so the caller's array is altered;
        // an unknown id throws here before anything is stored.
        byte[] mask = maskForProtection(keyId, masterKey);

        byte[] data = encrypt(iv, mask, key);

        // Stores the encrypted bytes under keyId, replacing any earlier entry, including a master
        // key left by deriveTableSecret.
        keys.put(keyId, data);
    }

    @Override
    public void writeUnwrappedKeys(int keyId, byte[] nonce, byte[] key) throws CryptoException {
        throw new CryptoException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public void configure(SecurityCategory protection, KeystoreUsage usage) throws CryptoException {
        // The BaseCipher setup runs before validation, so it happens even when the arguments are
        // then rejected.
        super.initCrypto();

        // The accepted categories and usages match exactly the branches that maskForProtection and
        // the two mask methods handle.
        if (protection != SecurityCategory.NO_PROTECTION && protection != SecurityCategory.SW_PROTECTION) {
            throw new CryptoException("Only SC No_Protection and Sw_Protection are allowed");
        }
        else if (usage != KeystoreUsage.CORE && usage != KeystoreUsage.READER_PLUGIN) {
            throw new CryptoException("Error");
        }

        // The fields are assigned only after both checks pass, so a rejected call leaves the
        // previous protection and usage in place.
        this.protection = protection;
        this.usage = usage;

        try {
            // A new engine is made on each configure call, but the keys map is not cleared, so
            // entries stored under an earlier configuration stay readable through loadIv.
            cipher = new CryptoEngine();
        } catch (CryptoEngineException ex) {
            throw new CryptoException("Error");
        }
    }

    @Override
    public byte[] deriveTableSecret(int key, byte[] nonce, byte[] key_value) throws CryptoException {
            byte[] masterKey = generateRandomBytes(32);
            // The fresh random key is stored before the mask is computed, so if the mask step then
            // throws for an unknown id, the entry for that id has already been replaced.
            keys.put(key, masterKey);

            byte[] mask = maskForProtection(key, key_value);

            // Decrypts nonce with the new random key, and the mask takes the engine's iv position.
            return decrypt(masterKey, mask, nonce);
    }

    @Override
    public byte[] wrapTableSecret(int key, byte[] nonce) throws CryptoException {
        throw new CryptoException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public boolean usesKeyVersion() {
        return false;
    }

    @Override
    public boolean isUnprotected() {
        // Reports this store as protected, unlike KeyStoreScNone, which returns true.
        return false;
    }
}
