/*
 * Implements the BaseCipher engine with an AES-256 CBC/PKCS7 key kept in the Android KeyStore, and
 * uses that key to wrap and unwrap 32 bytes of IV data for each key id, which the base class then
 * mixes into its file tags. configure must run first. It creates the base CryptoEngine and picks a
 * KeyStore alias from the protection category and usage. It then creates the key if the alias is
 * missing, with StrongBox backing for hardware protection, and builds the Cipher. wrapTableSecret
 * and writeUnwrappedKeys fill the in-memory ivCache, and loadIv reads it during the base class's
 * encrypt and decrypt. The KeyStore handle is static and shared by all instances, while the key,
 * cipher and cache belong to each instance.
 */
package app.keystore;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import crypto2.CryptoException;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;

public class AndroidKeyStoreCipher extends BaseCipher
{
    /**
     * Loaded lazily by ensureKeyStoreLoaded and shared by every instance;
     * isKeyInsideSecureHardware and deleteKey assume configure has already loaded it.
     */
    private static KeyStore keyStore;
    /**
     * Stays null until configure succeeds; until then the private encrypt and decrypt fail and
     * report a CryptoException.
     */
    private SecretKey secretKey;
    private Cipher cipher;
    /**
     * Maps each key id to its plaintext IV data, held only in memory, so a new instance knows no
     * id until wrapTableSecret or writeUnwrappedKeys stores it.
     */
    private SparseArray<byte[]> ivCache = new SparseArray<>();



    public AndroidKeyStoreCipher() {
        // BaseCipher.setAlias does nothing unless a subclass overrides it, and this class does
        // not, so the call has no effect here.
        setAlias("KeyStoreSc45");
    }

    @Override
    public boolean usesKeyVersion() {
        return true;
    }

    @Override
    public boolean isUnprotected() {
        return false;
    }

    /**
     * This engine does not support these three operations; each one always throws CryptoException.
     */
    @Override
    public byte[] generateKey() throws CryptoException {
        throw new CryptoException("Not Implemented");
    }
    @Override
    public byte[] deriveTableSecret(int keyId, byte[] ivLo, byte[] keyLo) throws CryptoException {
        throw new CryptoException("Not Implemented");
    }
    @Override
    public void writeWrappedKeys(int kid, byte[] payload, byte[] tag, byte[] ivLo) throws CryptoException {
        throw  new CryptoException("Not Implemented");
    }


    /**
     * Makes 32 fresh random bytes, caches the plaintext under keyId (replacing any earlier value)
     * and returns it encrypted with the KeyStore key under ivCip; with PKCS7 in CBC, 32 bytes of
     * plaintext become 48 bytes of ciphertext, because a full 16-byte padding block is added.
     * ivCip must be 16 bytes, which is what generateIv returns.
     */
    @Override
    public byte[] wrapTableSecret(int keyId, byte[] ivCip) throws CryptoException
    {
        byte[] ivData;

        ivData = generateRandomBytes(32);
        ivCache.put(keyId, ivData);
        return encrypt(ivData, ivCip);
    }

    /**
     * Inverse of wrapTableSecret: decrypts payload with the IV used when it was wrapped and caches
     * the result under keyId; a padding failure surfaces as CryptoException.
     */
    @Override
    public void writeUnwrappedKeys(int keyId, byte[] payload, byte[] ivCip) throws CryptoException
    {
        byte[] ivData = decrypt(payload, ivCip);
        ivCache.put(keyId, ivData);
    }

    /**
     * BaseCipher.computeTag calls this; an id that was never wrapped or unwrapped in this instance
     * throws instead of returning null.
     */
    @Override
    protected byte[] loadIv(int keyId) throws CryptoException {
        byte[] ivData = ivCache.get(keyId);
        if (ivData == null) {
            throw new CryptoException("Error");
        }
        return ivData;
    }

    /**
     * Randomized encryption is turned off because the Android KeyStore otherwise refuses a
     * caller-supplied IV for encryption, and this class always passes its own IV. Any exception,
     * including one from the hardware check, is swallowed and gives false, and a key that was
     * already generated stays stored.
     */
    private boolean createSoftwareKey(String alias, boolean removeAfter)
    {
        KeyGenerator keyGen;
        boolean secure = false;

        try {
            // generate key
            keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGen.init(
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(false)
                            .build());

            keyGen.generateKey();
            // The result reports whether the key sits in secure hardware, not merely whether
            // generation worked.
            secure = isKeyInsideSecureHardware(alias);

            // remove from the key store when requested
            if (removeAfter) {
                deleteKey(alias);
            }
        }
        catch (Exception e)
        {
        }
        return secure;
    }


    /**
     * Same as createSoftwareKey but also requests StrongBox backing, which needs API 28; on older
     * releases it returns false without generating anything.
     */
    private boolean createStrongBoxKey(String alias, boolean removeAfter)
    {
        KeyGenerator keyGen;
        boolean secure = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // generate key
                keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGen.init(
                        new KeyGenParameterSpec.Builder(alias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setKeySize(256)
                                .setRandomizedEncryptionRequired(false)
                                .setIsStrongBoxBacked(true)  // API 28
                                .build());

                keyGen.generateKey();
                secure = isKeyInsideSecureHardware(alias);

                // remove from the key store when requested
                if (removeAfter) {
                    deleteKey(alias);
                }
            } catch (Exception e) {
            }
        }
        return secure;
    }

    /**
     * Reads the key's KeyInfo through a KeyStore SecretKeyFactory; any failure, including a
     * missing alias (a null entry), becomes a RuntimeException, which the create methods' catch
     * turns into false.
     */
    private boolean isKeyInsideSecureHardware(String alias)
    {
        KeyStore.SecretKeyEntry secretKeyEntry;
        SecretKeyFactory factory;
        KeyInfo keyInfo;

        try
        {
            secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(alias, null);
            factory = SecretKeyFactory.getInstance(secretKeyEntry.getSecretKey().getAlgorithm(), "AndroidKeyStore");
            keyInfo = (KeyInfo)factory.getKeySpec(secretKeyEntry.getSecretKey(), KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (Exception e)
        {
            throw new RuntimeException("Invalid key");
        }
    }

    /**
     * Re-initialises the shared cipher on every call, so the IV given here applies only to this
     * one operation; decrypt works the same way.
     */
    private byte[] encrypt(byte[] value, byte[] iv) throws CryptoException
    {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(value);
        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }
    }

    private byte[] decrypt(byte[] value, byte[] iv) throws CryptoException
    {
        byte[] data;

        try
        {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            data = cipher.doFinal(value);
        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }
        return data;
    }

    private void deleteKey(String name) throws CryptoException
    {
        try
        {
            keyStore.deleteEntry(name);
        }
        catch (KeyStoreException e)
        {
            throw new CryptoException(e);
        }
    }

    /**
     * The field is assigned only after load succeeds, so a failed load leaves it null and the next
     * call tries again.
     */
    private void ensureKeyStoreLoaded() throws CryptoException
    {
        if (keyStore == null)
        {
            try
            {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                keyStore = store;
            }
            catch (Exception e)
            {
                throw new CryptoException(e);
            }
        }
    }

    /**
     * Maps the two protection categories and two usages to four distinct aliases; any other
     * combination throws, and configure rewraps that error.
     */
    private String keyAlias(SecurityCategory protection, KeystoreUsage usage) throws CryptoException
    {
        switch (protection)
        {
            case OS_PROTECTION:
                switch (usage)
                {
                    case CORE:
                        return "ACQDE";

                    case READER_PLUGIN:
                        return "SGDKB";

                    default:
                        throw new CryptoException("Error");
                }

            case HW_PROTECTION:
                switch (usage)
                {
                    case CORE:
                        return "EHZPC";

                    case READER_PLUGIN:
                        return "MTXEJ";

                    default:
                        throw new CryptoException("Error");
                }

            default:
                throw new CryptoException("Error");
        }
    }

    @Override
    public void configure(SecurityCategory protection, KeystoreUsage usage) throws CryptoException
    {
        String keyAlias;
        KeyStore.SecretKeyEntry secretKeyEntry;

        try
        {
            // The base engine is created first, so it exists even when a later step in configure
            // fails.
            super.initCrypto();
            keyAlias = keyAlias(protection, usage);
            // Recorded before the key exists, so it stays set even if configure then fails.
            this.protection = protection;

            ensureKeyStoreLoaded();;

            // A key created here but found outside secure hardware is deleted again, so every
            // init on such a device fails the same way.
            if (!keyStore.containsAlias(keyAlias)) {
                boolean created;
                if (protection == SecurityCategory.HW_PROTECTION)
                {
                    created = createStrongBoxKey(keyAlias, false);
                }
                else
                {
                    created = createSoftwareKey(keyAlias, false);
                }
                if (!created)
                {
                    // Generation may have failed before anything was stored, so the alias is
                    // checked before deleting it.
                    if (keyStore.containsAlias(keyAlias)) {
                        deleteKey(keyAlias);
                    }
                    throw new CryptoException("Error during init");
                }
            }

            // retrieve key handle
            secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(keyAlias, null);

            // getEntry returns null for an absent alias, so this guards the cast result before it
            // is used.
            if (secretKeyEntry == null)
            {
                throw new CryptoException("Error during init");
            }
            secretKey = secretKeyEntry.getSecretKey();

            // create object
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        catch (Exception e)
        {
            // Every failure, including the CryptoExceptions thrown above, is rewrapped with this
            // single message.
            throw new CryptoException("Error initializing", e);
        }
    }
}
