/*
 * For NO_PROTECTION and SW_PROTECTION, keeps per-id key material in memory and uses a CryptoEngine
 * to process it. importKey mixes the caller's iv in place with a fixed 32-byte mask chosen by
 * category, usage and id. It then encrypts key with algorithm as the engine key and the mixed
 * bytes as the nonce, and stores the ciphertext. wrapKey stores a fresh 32-byte session key under
 * the id and returns the engine's decryption of key under that session key and the mixed nonce.
 * initialize must run first: it validates the category and usage, clears the map when either
 * changes, and creates a new CryptoEngine.
 */
package app.keystore2;

import android.util.SparseArray;

import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;
import crypto.CryptoEngine;
import crypto.CryptoEngineException;
import errors.KeyStoreFailure;

public class SoftwareProtectedKeyStore extends KeyStoreBase {

	private CryptoEngine cipher;
	/**
	 * Shares one id space between ciphertexts stored by importKey and raw session keys stored by
	 * wrapKey. getKeyBytes returns whichever was put last for an id.
	 */
	private SparseArray<byte[]> keys = new SparseArray<byte[]>();
	private KeystoreUsage usage;

	public SoftwareProtectedKeyStore() {
		super();
		setName("KeyStoreSc23");
	}

	// Mixes the 32 byte data in place with the mask of an unprotected core key
	private byte[] xorKeyBlock3(byte[] data, byte[] mask) {

		// Each of the 32 data bytes is XORed with exactly one mask byte, and each mask byte is
		// used once, so applying this again with the same mask restores the input. There is no
		// length check: arrays shorter than 32 bytes throw ArrayIndexOutOfBoundsException, which
		// importKey and wrapKey pass on without converting to KeyStoreFailure.
		data[1] ^= mask[29];
		data[25] ^= mask[11];
		data[17] ^= mask[5];
		data[23] ^= mask[31];
		data[14] ^= mask[6];
		data[18] ^= mask[3];
		data[6] ^= mask[21];
		data[27] ^= mask[30];
		data[15] ^= mask[15];
		data[12] ^= mask[24];
		data[31] ^= mask[26];
		data[26] ^= mask[27];
		data[7] ^= mask[9];
		data[22] ^= mask[23];
		data[4] ^= mask[10];
		data[24] ^= mask[2];
		data[20] ^= mask[7];
		data[21] ^= mask[1];
		data[2] ^= mask[14];
		data[16] ^= mask[0];
		data[28] ^= mask[16];
		data[10] ^= mask[17];
		data[11] ^= mask[25];
		data[3] ^= mask[13];
		data[5] ^= mask[18];
		data[9] ^= mask[8];
		data[29] ^= mask[20];
		data[8] ^= mask[12];
		data[19] ^= mask[4];
		data[13] ^= mask[22];
		data[0] ^= mask[19];
		data[30] ^= mask[28];

		return data;
	}
	
	/**
	 * Only CryptoEngineException is converted. A null cipher (before initialize) surfaces as
	 * NullPointerException.
	 */
	private byte[] encryptWithCipher(byte[] key, byte[] nonce, byte[] plainText) throws KeyStoreFailure {
		try {
			return cipher.encrypt(key, nonce, plainText);
		} catch (CryptoEngineException ex) {
			throw new KeyStoreFailure(ex);
		}
	}

	// Picks the mixing scheme matching the security category
	private byte[] selectKey(int id, byte[] mask) throws KeyStoreFailure {
		// NO_PROTECTION uses masks a to i with xorKeyBlock3 or xorKeyBlock4, and SW_PROTECTION
		// uses masks j to r. Any other category, including the value held before initialize,
		// throws.
		if (securityCategory == SecurityCategory.NO_PROTECTION) {
			return mixCoreKey(id, mask);
		} else if (securityCategory == SecurityCategory.SW_PROTECTION) {
		       return mixSwKey(id, mask);
		} else {
      		throw new KeyStoreFailure("Error");
		}
	}

	// Mixes the 32 byte data in place with the mask of an unprotected reader plugin key
	private byte[] xorKeyBlock4(byte[] data, byte[] mask) {

		// A one-to-one pairing of data and mask positions, like xorKeyBlock3. For example, data[0]
		// becomes data[0] ^ mask[30].
		data[30] ^= mask[29];
		data[25] ^= mask[27];
		data[26] ^= mask[7];
		data[19] ^= mask[4];
		data[15] ^= mask[22];
		data[5] ^= mask[5];
		data[1] ^= mask[25];
		data[20] ^= mask[11];
		data[6] ^= mask[31];
		data[27] ^= mask[0];
		data[3] ^= mask[1];
		data[11] ^= mask[26];
		data[13] ^= mask[28];
		data[24] ^= mask[10];
		data[0] ^= mask[30];
		data[7] ^= mask[21];
		data[8] ^= mask[13];
		data[10] ^= mask[16];
		data[29] ^= mask[18];
		data[12] ^= mask[9];
		data[9] ^= mask[15];
		data[4] ^= mask[3];
		data[2] ^= mask[23];
		data[31] ^= mask[20];
		data[14] ^= mask[6];
		data[22] ^= mask[14];
		data[23] ^= mask[2];
		data[16] ^= mask[17];
		data[21] ^= mask[12];
		data[28] ^= mask[19];
		data[17] ^= mask[8];
		data[18] ^= mask[24];

		return data;
	}
	
	private byte[] decryptWithCipher(byte[] key, byte[] nonce, byte[] plainText) throws KeyStoreFailure {
		try {
			// The third argument is the data handed to the engine's decrypt. Only
			// CryptoEngineException is converted, so a null cipher before initialize surfaces as
			// NullPointerException.
			return cipher.decrypt(key, nonce, plainText);
		} catch (CryptoEngineException ex) {
			throw new KeyStoreFailure(ex);
		}
	}

	private byte[] mixCoreKey(int id, byte[] plainText) throws KeyStoreFailure {
		byte[] mask;
		// CORE accepts ids 1 to 7 and READER_PLUGIN accepts ids 10 and 11. Any other id, or a
		// usage still null before initialize, throws.
		if (usage == KeystoreUsage.CORE) {
			switch (id) {
			case 1:
				mask = SoftwareProtectionMasks.a;
				break;
			case 2:
				mask = SoftwareProtectionMasks.b;
				break;
			case 3:
				mask = SoftwareProtectionMasks.c;
				break;
			case 4:
				mask = SoftwareProtectionMasks.d;
				break;
			case 5:
				mask = SoftwareProtectionMasks.e;
				break;
			case 6:
				mask = SoftwareProtectionMasks.f;
				break;
			case 7:
				mask = SoftwareProtectionMasks.g;
				break;
      		default:
				throw new KeyStoreFailure("Error");
			}

			return xorKeyBlock3(plainText, mask);
		} else if (usage == KeystoreUsage.READER_PLUGIN) {
			switch (id) {
			case 10:
				mask = SoftwareProtectionMasks.h;
				break;
			case 11:
				mask = SoftwareProtectionMasks.i;
				break;
			default:
				throw new KeyStoreFailure("Error");
			}
			return xorKeyBlock4(plainText, mask);
		} else {
			throw new KeyStoreFailure("Error");
		}
	}
	
	// Mixes the 32 byte data in place with the mask of a software protected core key
	private byte[] xorKeyBlock5(byte[] data, byte[] mask) {

		// One-to-one again. For example, data[31] becomes data[31] ^ mask[0].
		data[4] ^= mask[19];
		data[12] ^= mask[28];
		data[16] ^= mask[13];
		data[9] ^= mask[18];
		data[14] ^= mask[14];
		data[27] ^= mask[23];
		data[21] ^= mask[12];
		data[3] ^= mask[10];
		data[0] ^= mask[8];
		data[28] ^= mask[11];
		data[6] ^= mask[20];
		data[26] ^= mask[21];
		data[17] ^= mask[5];
		data[2] ^= mask[4];
		data[29] ^= mask[29];
		data[19] ^= mask[17];
		data[20] ^= mask[27];
		data[23] ^= mask[24];
		data[5] ^= mask[25];
		data[13] ^= mask[15];
		data[22] ^= mask[6];
		data[24] ^= mask[7];
		data[25] ^= mask[26];
		data[15] ^= mask[16];
		data[1] ^= mask[9];
		data[10] ^= mask[2];
		data[7] ^= mask[31];
		data[11] ^= mask[3];
		data[8] ^= mask[30];
		data[18] ^= mask[1];
		data[30] ^= mask[22];
		data[31] ^= mask[0];

		return data;
	}
	
	private byte[] mixSwKey(int id , byte[] plainText) throws KeyStoreFailure {
		byte[] mask;
		// Uses the same id ranges as mixCoreKey, but with the second set of masks.
		if (usage == KeystoreUsage.CORE) {
			switch (id) {
			case 1:
				mask = SoftwareProtectionMasks.j;
				break;
			case 2:
				mask = SoftwareProtectionMasks.k;
				break;
			case 3:
				mask = SoftwareProtectionMasks.l;
				break;
			case 4:
				mask = SoftwareProtectionMasks.m;
				break;
			case 5:
				mask = SoftwareProtectionMasks.n;
				break;
			case 6:
				mask = SoftwareProtectionMasks.o;
				break;
			case 7:
				mask = SoftwareProtectionMasks.p;
				break;
      		default:
				throw new KeyStoreFailure("Error");
			}

			return xorKeyBlock5(plainText, mask);
		} else if (usage == KeystoreUsage.READER_PLUGIN) {
			switch (id) {
			case 10:
				mask = SoftwareProtectionMasks.q;
				break;
			case 11:
				mask = SoftwareProtectionMasks.r;
				break;
			default:
				throw new KeyStoreFailure("Error");
			}
			return mixReaderKey(plainText, mask);
		} else {
			throw new KeyStoreFailure("Error");
	    }
	}
	
	// Mixes the 32 byte data in place with the mask of a software protected reader plugin key
	private byte[] mixReaderKey(byte[] data, byte[] mask) {
		// One-to-one like the other 32-byte mixes. For example, data[0] becomes data[0] ^
		// mask[16].
		data[18] ^= mask[11];
		data[9] ^= mask[27];
		data[5] ^= mask[24];
		data[3] ^= mask[26];
		data[16] ^= mask[5];
		data[26] ^= mask[0];
        data[2] ^= mask[29];
		data[21] ^= mask[21];
		data[23] ^= mask[14];
		data[14] ^= mask[2];
		data[30] ^= mask[25];
		data[0] ^= mask[16];
		data[7] ^= mask[18];
		data[8] ^= mask[23];
		data[24] ^= mask[30];
		data[20] ^= mask[1];
		data[11] ^= mask[12];
		data[13] ^= mask[8];
		data[27] ^= mask[7];
		data[19] ^= mask[19];
		data[17] ^= mask[6];
		data[31] ^= mask[15];
		data[15] ^= mask[13];
		data[29] ^= mask[31];
		data[25] ^= mask[20];
		data[4] ^= mask[28];
		data[12] ^= mask[9];
		data[10] ^= mask[10];
		data[6] ^= mask[22];
		data[22] ^= mask[3];
		data[28] ^= mask[4];
		data[1] ^= mask[17];
		
		return data;
	}

	@Override
	public byte[] generateRandom() throws KeyStoreFailure {
		return randomBytes(32);
	}

	@Override
	public void importKey(int keyId, byte[] algorithm, byte[] key, byte[] iv) throws KeyStoreFailure {
		// iv is changed in place and returned. algorithm is passed as the engine key, the mixed iv
		// as the nonce, and key as the data.
		byte[] mixedKey = selectKey(keyId, iv);
		byte[] encryptedBlock = encryptWithCipher(algorithm, mixedKey, key);
		keys.put(keyId, encryptedBlock);
	}

	@Override
	public byte[] wrapKey(int id, byte[] key, byte[] nonce) throws KeyStoreFailure {
		// The session key is stored before selectKey runs, so an unknown id still leaves this
		// entry in the map when the failure is thrown.
		byte[] sessionKey = randomBytes(32);
		keys.put(id, sessionKey);
		byte[] mixedKey = selectKey(id, nonce);
		return decryptWithCipher(sessionKey, mixedKey, key);
	}

	@Override
	public void initialize(SecurityCategory securityCategory, KeystoreUsage usage) throws KeyStoreFailure {
		super.reset();
		if ((securityCategory != SecurityCategory.NO_PROTECTION) &&
				(securityCategory != SecurityCategory.SW_PROTECTION)) {
			throw new KeyStoreFailure("Only SC No_Protection and Sw_Protection are allowed");
		}

		if ( (usage != KeystoreUsage.CORE) && (usage != KeystoreUsage.READER_PLUGIN) ) {
			throw new KeyStoreFailure("Error") ;
		}
		// Stored keys are dropped only when the category or usage differs from the values held at
		// this point. Calling initialize again with the same pair keeps them.
		if (this.securityCategory != securityCategory || this.usage != usage) {
			keys.clear();
		}
		this.securityCategory = securityCategory;
		this.usage = usage;
		try {
			// A cipher is created on every initialize. The keys map is cleared above when the settings change.
			cipher = new CryptoEngine();

		} catch (CryptoEngineException ex) {
			// The cause is not attached, so callers see only the generic message.
			throw new KeyStoreFailure("Error");
		}
	}
	
	@Override
	protected byte[] getKeyBytes(int id) throws KeyStoreFailure {
		// Returns the stored array itself: ciphertext for ids filled by importKey, and the raw
		// session key for ids filled by wrapKey.
		byte[] data = keys.get(id);
		if (data == null) {
			throw new KeyStoreFailure("Error");
		}
		return data;
	}

	@Override
	public boolean usesSoftwareKeys() {
		return false;
	}

	@Override
	public boolean requiresKeyAuthentication() {
		return false;
	}

	@Override
	public void importWrappedKey(int i, byte[] k, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC No Protection and SW");
	}

	@Override
	public byte[] exportWrappedKey(int keyId, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC No Protection and SW");
	}
}
