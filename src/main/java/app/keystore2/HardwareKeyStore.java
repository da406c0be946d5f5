/*
 * Keeps AES keys for each security category and usage pair in the Android keystore and uses one of
 * them, through a reused AES/CBC/PKCS7 cipher, to wrap and unwrap other keys that are then held in
 * memory by integer id. initialize must run before anything else that uses the key or cipher: it
 * maps category and usage to an alias, loads the shared keystore, creates the key if the alias is
 * absent (StrongBox for HW_PROTECTION, a plain keystore key otherwise), checks that a new key sits
 * in secure hardware, and caches the key and cipher. exportWrappedKey and importWrappedKey fill
 * the id map that getKeyBytes reads. detectSecurityCategory probes which kind of key the device
 * can make by creating and then deleting a test key.
 */
package app.keystore2;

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

import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;
import errors.KeyStoreFailure;

public class HardwareKeyStore extends KeyStoreBase {

	/**
	 * Static, so every instance shares one loaded keystore. It stays null until loadKeyStore runs,
	 * and isKeyHardwareBacked, deleteKey and initialize all dereference it.
	 */
	private static KeyStore androidKeyStore;
	/**
	 * Set by initialize and used by encryptBlock and decryptBlock. Before initialize both are
	 * null, so those calls fail with a NullPointerException that their catch turns into
	 * KeyStoreFailure.
	 */
	private SecretKey secretKey;
	private Cipher cipher;
	/**
	 * Maps a key id to raw key bytes. put replaces any earlier value for the same id.
	 */
	private SparseArray<byte[]> keys = new SparseArray<byte[]>();

	public HardwareKeyStore() {
		super();
		setName("KeyStoreSc45");
	}

	private boolean createKey(String keyAlias, boolean singleUse) {
		boolean cryptoSupported = false;
		try {
			final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

			// Randomized encryption is switched off so that encryptBlock can pass a caller-chosen
			// IV. With it on, the keystore would reject an IV supplied for encryption.
			final KeyGenParameterSpec keyGenSpecs = new KeyGenParameterSpec.Builder(
					keyAlias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setKeySize(256)
					.setRandomizedEncryptionRequired(false)
					.build();

			keyGenerator.init(keyGenSpecs);
			keyGenerator.generateKey();

			// make sure the generated key is hardware backed
			cryptoSupported = isKeyHardwareBacked(keyAlias);
			// The key is only needed for the hardware check here, so it is removed. If the delete
			// throws, the catch below still returns the true already computed.
			if (singleUse) {
				deleteKey(keyAlias);
			}
		} catch (Exception ex) {
			// keep the result obtained so far
		}
		return cryptoSupported;
	}

	private byte[] decryptBlock(byte[] encryptedBlock, byte[] nonce) throws KeyStoreFailure {
		try {
			// The cipher is re-initialised on every call with this nonce as the CBC IV. A nonce
			// that is not 16 bytes makes init throw, and the catch reports that as
			// KeyStoreFailure.
			final IvParameterSpec iv = new IvParameterSpec(nonce);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
			return cipher.doFinal(encryptedBlock);
		} catch (Exception ex) {
			throw new KeyStoreFailure(ex);
		}
	}

	private String getKeyAlias(SecurityCategory sc, KeystoreUsage usage) throws KeyStoreFailure {

		String alias;
		// Each of the four category and usage pairs has its own fixed alias. Any other category,
		// such as NONE, or any other usage throws. A null category throws NullPointerException
		// from the switch, which initialize wraps.
		switch (sc) {
		case OS_PROTECTION:
			if (usage == KeystoreUsage.CORE) {
				alias = "ACQDE";
			} else if (usage == KeystoreUsage.READER_PLUGIN) {
				alias = "SGDKB";
			} else {
				throw new KeyStoreFailure("Error");
			}
			break;
		case HW_PROTECTION:
			if (usage == KeystoreUsage.CORE) {
				alias = "EHZPC";
			} else if (usage == KeystoreUsage.READER_PLUGIN) {
				alias = "MTXEJ";
			} else {
				throw new KeyStoreFailure("Error");
			}
			break;
		default:
			throw new KeyStoreFailure("Error");
		}
		return alias;
	}

	private boolean isKeyHardwareBacked(String keyAlias)  {
		try {
			// A missing alias makes getEntry return null, so getSecretKey throws. That exception,
			// like any other here, becomes the RuntimeException below, which the catch in the
			// createKey methods turns into a false result.
			KeyStore.SecretKeyEntry secKeyEntry = ((KeyStore.SecretKeyEntry)androidKeyStore.getEntry(keyAlias, null));
		    final SecretKey secretKey = secKeyEntry.getSecretKey();

           final String factoryName = secretKey.getAlgorithm();
		    final SecretKeyFactory factory = SecretKeyFactory.getInstance(factoryName, "AndroidKeyStore");
		    final KeyInfo existingKeyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
		    return existingKeyInfo.isInsideSecureHardware();
		} catch (Exception ex) {
			throw new RuntimeException("Invalid key");
		}
    }


	/**
	 * Create a key on a dedicated co-processor (if available)
	 * Not supported before Android P, always return false on older version
	 * @param keyAlias the key alias
	 * @param singleUse delete the key right after creating it
	 * @return true if the key was created and is hardware backed
	 */
	private boolean createStrongBoxKey(String keyAlias, boolean singleUse) {

		// Only supported starting with API 28
		final int APIVersion = android.os.Build.VERSION.SDK_INT;
		// On older releases no keystore call is made. In initialize this false result leads to
		// deleteKey and a KeyStoreFailure for HW_PROTECTION.
		if (APIVersion < 28) {
			return false;
		}

		boolean cryptoSupported = false;
		try {
			final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

			// Same spec as createKey plus a StrongBox request. If the device cannot supply
			// StrongBox, generateKey throws and the catch below returns false.
			final KeyGenParameterSpec keyGenSpecs = new KeyGenParameterSpec.Builder(
					keyAlias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setKeySize(256)
					.setRandomizedEncryptionRequired(false)
					.setIsStrongBoxBacked(true)
					.build();

			keyGenerator.init(keyGenSpecs);
			keyGenerator.generateKey();

			// make sure the generated key is hardware backed
			cryptoSupported = isKeyHardwareBacked(keyAlias);
			if (singleUse) {
				deleteKey(keyAlias);
			}
		} catch (Exception ex) {
			// keep the result obtained so far
		}
		return cryptoSupported;
	}

	private byte[] encryptBlock(byte[] plainText, byte[] nonce) throws KeyStoreFailure {
		try {
			final IvParameterSpec iv = new IvParameterSpec(nonce);
			// The caller chooses the IV, so the same key, nonce and plaintext always give the same
			// ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			return cipher.doFinal(plainText);
		} catch (Exception ex) {
			throw new KeyStoreFailure(ex);
		}
	}

	private void deleteKey(String keyAlias) throws KeyStoreFailure {
		try {
			// Needs loadKeyStore to have run first, because androidKeyStore is dereferenced here.
			androidKeyStore.deleteEntry(keyAlias);
		} catch (KeyStoreException e) {			
			throw new KeyStoreFailure(e);
		}
	}

	private void loadKeyStore() throws KeyStoreFailure {
		if (androidKeyStore == null) {
			final String androidKeyStoreLabel = "AndroidKeyStore";
			try {
			// The static field is assigned only after load succeeds. A failed load leaves it null,
			// so the next call tries again.
			KeyStore store = KeyStore.getInstance(androidKeyStoreLabel);
			store.load(null);
			androidKeyStore = store;
			} catch (Exception ex) {
			    throw new KeyStoreFailure(ex);
			}
		}
	}

	@Override
	public byte[] generateRandom() throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented");
	}

	@Override
	public void importKey(int keyId, byte[] algorithm, byte[] key, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented");
	}

	@Override
	public byte[] wrapKey(int i, byte[] key, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented");
	}

	@Override
	public void initialize(SecurityCategory securityCategory, KeystoreUsage usage) throws KeyStoreFailure {
		try {
			super.reset();
			String keyAlias = getKeyAlias(securityCategory, usage);

			// The category is recorded before any keystore work, so it already holds the new value
			// if a later step throws.
			this.securityCategory = securityCategory;

	
			// Load the Android keystore
			loadKeyStore();

			// If key does not exist create it
			boolean cryptoSupported = true;
			// An existing alias is reused as it is. The secure-hardware check runs only when a key
			// is created here, so cryptoSupported stays true for a key that was already present.
			if (!androidKeyStore.containsAlias(keyAlias)) {
				if (securityCategory == SecurityCategory.HW_PROTECTION) {
					cryptoSupported = createStrongBoxKey(keyAlias, false);
				} else {
					cryptoSupported = createKey(keyAlias, false);
				}
			}

			// Deleting the key that failed the hardware check means the next initialize generates
			// a fresh one instead of finding this alias again.
			if (!cryptoSupported) {
				deleteKey(keyAlias);
				throw new KeyStoreFailure("Error during init");
			}

			// retrieve the key 
			final KeyStore.Entry  entry = androidKeyStore.getEntry(keyAlias, null);
			if (entry == null) {
				throw new KeyStoreFailure("Error during init");
			}

			// A non-secret entry under this alias would throw ClassCastException, which the catch
			// below wraps.
			secretKey = ((KeyStore.SecretKeyEntry)entry).getSecretKey();

			// Initialize one cipher and re-init it
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

		} catch (Exception ex) {
			// Every failure from this method, including the KeyStoreFailures thrown above, is
			// re-wrapped with one message and the original as its cause.
			throw new KeyStoreFailure("Error initializing", ex);
		}
	}

	@Override
	public void importWrappedKey(int id, byte[] data, byte[] nonce) throws KeyStoreFailure {
		// The keystore key decrypts data, using nonce as the IV. The plain result is stored under
		// id, replacing any earlier key with that id.
		byte[] decryptedAesKey = decryptBlock(data, nonce);

		// Save the key
		keys.put(id, decryptedAesKey);
	}

	@Override
	public byte[] exportWrappedKey(int id, byte[] nonce) throws KeyStoreFailure {
		// The new key is stored before encryption, so the map holds it even if encryptBlock
		// throws.
		byte[] aesKey = randomBytes(32);
		keys.put(id, aesKey);

		// With PKCS7 padding, 32 bytes, an exact multiple of the 16-byte block, gain a full
		// padding block: the result is 48 bytes.
		return encryptBlock(aesKey, nonce);
	}

	@Override
	protected byte[] getKeyBytes(int id) throws KeyStoreFailure {
		// Returns the stored array itself, so changes made by the caller affect the kept key.
		byte[] data = keys.get(id);
		if (data == null) {
			throw new KeyStoreFailure("Error");
		}
		return data;
	}

	/**
	 * Test if the Trusted Base can create keys on a dedicated co-processor (StrongBox security)
	 * If not try to generate hardware backed keys
	 * @return the new detected security category
	 * @throws KeyStoreFailure if no hardware backed key can be created
	 */
	public SecurityCategory detectSecurityCategory() throws KeyStoreFailure {
		// Loaded first because the probes read and delete entries through androidKeyStore.
		loadKeyStore();

		// StrongBox is tried first and a plain keystore key only if that fails. Both probes use
		// the alias TestKey and delete it after the check.
		if (createStrongBoxKey("TestKey", true)) {
			return SecurityCategory.HW_PROTECTION;
		} else {
			if (createKey("TestKey", true)) {
				return SecurityCategory.OS_PROTECTION;
			} else {
				throw new KeyStoreFailure("Problem detecting Security category");
			}
		}
	}

	@Override
	public boolean usesSoftwareKeys() {
		return false;
	}

	@Override
	public boolean requiresKeyAuthentication() {
		return true;
	}
}
