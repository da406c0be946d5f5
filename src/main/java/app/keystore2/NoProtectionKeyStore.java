/*
 * Holds one software AesCipher per key id for the NONE category only. importKey derives each
 * cipher's nonce by mixing the caller's passphrase bytes in place with a fixed mask picked by
 * usage and key id, then stores the cipher. encrypt and decrypt look up that cipher, pass it the
 * value from the FileInfo's getNonce, and store the result as the payload. initialize must run
 * first, because it records the usage and creates the cipher map. The wrapped-key methods, wrapKey
 * and getKeyBytes all throw.
 */
package app.keystore2;

import android.util.SparseArray;

import sdk.model.FileInfo;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;
import crypto2.AesCipher;
import errors.KeyStoreFailure;

public class NoProtectionKeyStore extends KeyStoreBase {

	/**
	 * Created anew by each initialize call, so ciphers imported before a re-initialize are
	 * discarded.
	 */
	private SparseArray<AesCipher> ciphers;
	private KeystoreUsage usage;

	public NoProtectionKeyStore() {
		super();
		setName("KeyStoreSc1");
	}
	
	// Mixes the 16 byte data in place with the mask of a core key
	private byte[] xorKeyBlock1(byte[] data, byte[] mask) {

		// Mismatched or non-16-byte input returns an empty array instead of throwing, and data is
		// left unchanged.
		if (data.length != mask.length) {
			return new byte[] {};
		}
		if (data.length != 16) {
			return new byte[] {};
		}

		// XOR order does not affect the result. Bytes 5, 6, 7 and 12 pass through unchanged, and
		// bytes 0, 2, 3 and 8 take two mask bytes each. For example, data[0] ends as data[0] ^
		// mask[7] ^ mask[0].
		data[11] ^= mask[11];
		data[3] ^= mask[3];
		data[14] ^= mask[4];
		data[4] ^= mask[5];
		data[2] ^= mask[6];
		data[0] ^= mask[7];
		data[8] ^= mask[12];
		data[0] ^= mask[0];
		data[1] ^= mask[1];
		data[15] ^= mask[2];
		data[13] ^= mask[13];
		data[3] ^= mask[14];
		data[2] ^= mask[15];
		data[9] ^= mask[9];
		data[8] ^= mask[8];
		data[10] ^= mask[10];

		return data;
	}
	
	
	// Mixes the 16 byte data in place with the mask of a reader plugin key
	private byte[] xorKeyBlock2(byte[] data, byte[] mask) {

		if (data.length != mask.length) {
			return new byte[] {};
		}
		if (data.length != 16) {
			return new byte[] {};
		}

		// Bytes 0, 1, 3, 5, 8 and 12 are left unchanged. The two XORs with mask[5] on data[14]
		// cancel, so data[14] ends as data[14] ^ mask[11] ^ mask[1].
		data[13] ^= mask[6];
		data[7] ^= mask[11];
		data[10] ^= mask[9];
		data[6] ^= mask[7];
		data[4] ^= mask[9];
		data[14] ^= mask[5];
		data[14] ^= mask[5];
		data[14] ^= mask[11];
		data[11] ^= mask[14];
		data[15] ^= mask[10];
		data[2] ^= mask[15];
		data[9] ^= mask[0];
		data[9] ^= mask[4];
		data[4] ^= mask[2];
		data[14] ^= mask[1];
		data[10] ^= mask[5];

		return data;
	}

	@Override
	public byte[] generateRandom() throws KeyStoreFailure {
		return randomBytes(16);
	}

	@Override
	public void importKey(int keyId, byte[] algorithm, byte[] key, byte[] passphrase) throws KeyStoreFailure {
		byte[] nonce;

		try {
			// Before initialize the usage is null, which falls through to the final else and
			// throws.
			if (usage == KeystoreUsage.CORE) {
				switch (keyId) {
				case 1:
					// The mixing writes into the caller's passphrase array, so the passed array is
					// changed as well as returned.
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.a);
					break;
				case 2:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.b);
					break;
				case 3:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.c);
					break;
				case 4:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.d);
					break;
				case 5:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.e);
					break;
				case 6:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.f);
					break;
				case 7:
					nonce = xorKeyBlock1(passphrase, NoProtectionMasks.g);
					break;
				default:
					throw new KeyStoreFailure("Unknown ID");
				}
			} else if (usage == KeystoreUsage.READER_PLUGIN){
				switch (keyId) {
				case 10:
					nonce = xorKeyBlock2(passphrase, NoProtectionMasks.h);
					break;
				case 11:
					nonce = xorKeyBlock2(passphrase, NoProtectionMasks.i);
					break;
				default:
					throw new KeyStoreFailure("Unknown ID");
				}
			} else {
				throw new KeyStoreFailure("Unknown Keystore Usage");
			}

			AesCipher cipher = new AesCipher();
			cipher.setKey(key, nonce);
			// SparseArray.append acts like put when keyId is not above the largest stored id, so
			// importing the same id again replaces its cipher.
			ciphers.append(keyId, cipher);
		} catch (Exception ex) {
			// Every failure, including the Unknown ID cases above, is wrapped again in a new
			// KeyStoreFailure.
			throw new KeyStoreFailure(ex);
		}
	}

	@Override
	public byte[] wrapKey(int i, byte[] key, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC None");
	}

	@Override
	public void decrypt(int keyId, FileInfo fi) throws KeyStoreFailure {
		try {
			// An id with no imported cipher makes get return null, and the resulting
			// NullPointerException is reported as KeyStoreFailure.
			fi.setPayload(ciphers.get(keyId).decrypt(fi.getNonce()));
		} catch (Exception ex) {
			throw new KeyStoreFailure(ex);
		}
	}

	@Override
	public boolean usesSoftwareKeys() {
		return true;
	}

	@Override
	public boolean requiresKeyAuthentication() {
		return false;
	}

	@Override
	public void importWrappedKey(int i, byte[] k, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC None");
	}

	@Override
	public byte[] exportWrappedKey(int i, byte[] nonce) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC None");	
	}

	@Override
	public void initialize(SecurityCategory securityCategory, KeystoreUsage usage) throws KeyStoreFailure {
		super.reset();
		if (securityCategory != SecurityCategory.NONE) {
			throw new KeyStoreFailure("Only SC None is supported");
		}

		this.securityCategory = securityCategory;
		try {
			this.usage = usage;
			ciphers = new SparseArray<AesCipher>(10);
		} catch (Exception ex) {
			throw new KeyStoreFailure(ex);
		}    	
	}

	@Override
	public void encrypt(int keyId, FileInfo fi) throws KeyStoreFailure {
		try {
			fi.setPayload(ciphers.get(keyId).encrypt(fi.getNonce()));
		} catch (Exception ex) {
			throw new KeyStoreFailure(ex);
		}		

	}

	@Override
	protected byte[] getKeyBytes(int i) throws KeyStoreFailure {
		throw new KeyStoreFailure("Not Implemented in SC None");
	}

}
