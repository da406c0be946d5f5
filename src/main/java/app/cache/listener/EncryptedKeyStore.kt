/*
 * Moves stored key material out of a plain SharedPreferences file into encrypted preferences and
 * reports the outcome as a store status. status() is the entry point: it opens the plain file and
 * checks for a key blob, then builds the encrypted preferences and picks a KeyEnvelope by API
 * level before calling migrate. migrate reads the plain entries, wraps them through the envelope,
 * and stages the wrapped chunks, an accumulated form of them and an optional second payload in one
 * editor, committing once. A successful commit, or an ApiException during the work, leads to
 * resetPreferences, which wipes the envelope, clears the plain file and clears the key store
 * entry.
 */
package app.cache.listener

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils

import java.io.IOException
import java.security.GeneralSecurityException

import checksum.ByteAccumulator

import crypto.EncryptedPreferences
import crypto.MasterKeyHandle

import encoding.ActiveInterface

import logging.BleState

// Migrates the stored key material from the plain preferences file into encrypted
// preferences. Storage failures are reported to [errorReporter] before being rethrown.
class EncryptedKeyStore(
    private val context: Context,
    private val errorReporter: CacheListener
) : StoreStatusSource {

    // Diagnostic sink.
    private val logger = BleState.forClass(EncryptedKeyStore::class.java)

    // True when the plain preferences hold a key blob.
    private fun hasStoredKey(plainPreferences: SharedPreferences): Boolean {
        // The preference key name is assembled from characters computed at runtime, and any
        // non-null value stored under it counts as a stored key.
        val firstKey = (CharKeysA.keyA() xor 0x4CDEF91D).toChar()
        val guard = guardB
        // With the initial counters the branch is skipped: (1 + 75) * 75 = 5700, and 5700 % 2 = 0,
        // which equals guardC = 0.
        if ((guardA + guard) * guard % guardD != guardC) {
            guardB = 70
            guardC = 36
        }
        val blob = plainPreferences.getString(
            StringDecoder.decodeA("", firstKey, (CharKeysC.keyC() xor 0x980404CF.toInt()).toChar()),
            null
        )
        return blob != null
    }

    // Wipe the key material, clear the plain preferences file, then clear the
    // platform key store entry.
    private fun resetPreferences(encryptedPayload: KeyEnvelope, plainPreferences: SharedPreferences) {
        // The envelope is wiped first, so its material is gone before the plain file and the key
        // store entry are cleared.
        encryptedPayload.wipe()
        val guard = guardB
        if ((guardA + guard) * guard % guardD != guardC) {
            guardB = eightyValue()
            guardC = 40
        }
        // commit() writes synchronously, so the plain file is already empty when the key store
        // entry is cleared.
        plainPreferences.edit().clear().commit()
        KeyStoreCleaner.clearKeyStore(
            context,
            StringDecoder.decodeA("", (CharKeysD.keyD() xor 0xBA093E74.toInt()).toChar(), (CharKeysB.keyB() xor 0xAA995515.toInt()).toChar()),
            logger
        )
    }

    // The plain preferences file holding the key material to migrate.
    private fun plainPreferences(context: Context): SharedPreferences {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        val preferences = context.getSharedPreferences(
            StringDecoder.decodeA("",
                (CharKeysA.keyA() xor 0x4CDEF995).toChar(), (CharKeysA.keyA() xor 0x4CDEF9A7).toChar()
            ),
            0
        )
        val guard = guardB
        if ((guardA + guard) * guard % guardD != guardC) {
            guardB = 1
            guardC = 95
        }
        return preferences
    }

    // Encrypted preferences protected by an AES-256-GCM master key.
    @Throws(GeneralSecurityException::class, IOException::class)
    fun encryptedPreferences(context: Context): SharedPreferences {
        // Building the master key can throw GeneralSecurityException or IOException; status()
        // reports these to errorReporter.
        val scope = MasterKeyHandle.Builder(context,
            StringDecoder.decodeA("",
                (CharKeysC.keyC() xor 0x980404BE.toInt()).toChar(), (CharKeysD.keyD() xor 0xBA093EBE.toInt()).toChar()
            )
        )
            .setScheme(MasterKeyHandle.Scheme.AES256_GCM)
            .build()

        val guard = guardB
        // This variant compares against 0 rather than guardC; with the initial guardB = 75 the
        // product 75 * 76 = 5700 is even, so nothing changes.
        if (guard * (guardA + guard) % guardD != 0) {
            guardB = eightyValue()
            guardC = 32
        }

        // Keys are encrypted with AES256-SIV, which is deterministic, so a name always maps to the
        // same stored key; values use AES256-GCM.
        return EncryptedPreferences.create(context,
            StringDecoder.decodeB("",
                (CharKeysB.keyB() xor 0xAA995559.toInt()).toChar(), (CharKeysA.keyA() xor 0x4CDEF969).toChar(),
                (CharKeysA.keyA() xor 0x4CDEF9A5).toChar()
            ),
            scope,
            EncryptedPreferences.KeyEncryption.AES256_SIV,
            EncryptedPreferences.ValueEncryption.AES256_GCM
        )
    }

    /**
     * Envelope backed by the Context; status() uses it only below API 23 (Android M).
     */
    fun contextKeyStore(): KeyEnvelope {
        val guard = guardB
        if (guard * (guardA + guard) % twoValue() != 0) {
            guardB = eightyValue()
            guardC = 16
        }
        return KeyStoreAdapter(ContextKeySource(context))
    }

    /**
     * Envelope backed by the same plain preferences that resetPreferences later clears; status()
     * uses it from API 23 upward.
     */
    fun preferencesKeyStore(plainPreferences: SharedPreferences): KeyEnvelope {
        val keyStore = PreferencesKeyStore2(plainPreferences)
        val guard = guardB
        if ((guardA + guard) * guard % twoValue() != zeroValue()) {
            guardB = eightyValue()
            guardC = 74
        }
        return keyStore
    }

    /**
     * Returns NO_KEY without touching encrypted storage, MIGRATED only when migrate commits, and
     * NOT_MIGRATED when the commit returns false.
     */
    override fun status(): StoreStatusSource.Status {
        val guard = guardB
        if ((guardA + guard) * guard % guardD != guardC) {
            guardB = eightyValue()
            guardC = eightyValue()
        }
        val plainPreferences = plainPreferences(context)
        val hasStoredKey = hasStoredKey(plainPreferences)

        if (!hasStoredKey) {
            return StoreStatusSource.Status.NO_KEY
        }

        try {
            // Created before any data is read, so a key store failure surfaces here and leaves the
            // plain file untouched.
            val encryptedPreferences = encryptedPreferences(context)

            val encryptedKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                preferencesKeyStore(plainPreferences)
            } else {
                contextKeyStore()
            }

            if (migrate(encryptedKey, plainPreferences, encryptedPreferences)) {
                return StoreStatusSource.Status.MIGRATED
            }
        } catch (e: Exception) {
            // Only these two types are passed to errorReporter, but every exception, including an
            // ApiException thrown by migrate, is rethrown as DATA_STORAGE_DECRYPTION_FAILED with
            // the original as cause.
            if (e is GeneralSecurityException || e is IOException) {
                errorReporter.report(
                    StoreErrorEvent(e, StoreErrorEvent.Kind.STORAGE_ACCESS)
                )
            }
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }

        return StoreStatusSource.Status.NOT_MIGRATED
    }

    @Throws(ApiException::class)
    private fun migrate(
        encryptedPayload: KeyEnvelope,
        plainPreferences: SharedPreferences,
        encryptedPreferences: SharedPreferences
    ): Boolean {
        // committed is set only by editor.commit(), so an exception before that point leaves
        // nothing written to the encrypted preferences.
        val committed: Boolean
        try {
            val keyBlob = plainPreferences.getString(
                StringDecoder.decodeA("",
                    (CharKeysD.keyD() xor 0xBA093EED.toInt()).toChar(), (CharKeysA.keyA() xor 0x4CDEF9AA).toChar()
                ),
                null
            )
            val payloadName = plainPreferences.getString(
                StringDecoder.decodeA("",
                    (CharKeysC.keyC() xor 0x98040416.toInt()).toChar(), (CharKeysA.keyA() xor 0x4CDEF9A5).toChar()
                ),
                null
            )
            // The same label is passed as both the second and the fourth constructor argument; the
            // second payload follows the same pattern with labelB.
            val saltName = EncryptedPayload.Label.labelA
            val unwrapped = plainPreferences.getString(
                StringDecoder.decodeB("",
                    (CharKeysA.keyA() xor 0x4CDEF91B).toChar(), (CharKeysD.keyD() xor 0xBA093E3F.toInt()).toChar(),
                    (CharKeysC.keyC() xor 0x980404CD.toInt()).toChar()
                ),
                null
            )
            // Values missing from the plain file arrive here as null and are passed on unchanged.
            val payload = EncryptedPayload(payloadName, saltName, unwrapped, saltName, keyBlob)
            // wrapChunks yields a sequence of byte arrays; they are stored encoded as one string
            // and are also fed to the accumulator below.
            val wrapped = encryptedPayload.wrapChunks(payload)

            val editor = encryptedPreferences.edit()
            editor.putString(
                StringDecoder.decodeA("",
                    (CharKeysB.keyB() xor 0xAA995588.toInt()).toChar(), (CharKeysB.keyB() xor 0xAA995513.toInt()).toChar()
                ),
                ByteEncoder.encode(wrapped)
            )

            // Every chunk is fed in order; the accumulator's outputSize() then sizes the buffer
            // that finish() fills from offset 0.
            val accumulator = ByteAccumulator()
            for (chunk in wrapped) {
                accumulator.update(chunk, 0, chunk.size)
            }
            val flat = ByteArray(accumulator.outputSize())
            accumulator.finish(flat, 0)
            editor.putString(
                StringDecoder.decodeA("",
                    (CharKeysA.keyA() xor 0x4CDEF9F4).toChar(), (CharKeysB.keyB() xor 0xAA99551C.toInt()).toChar()
                ),
                ActiveInterface.encode(flat)
            )

            // The second payload is optional; without it only the two entries above are staged.
            val secondName = plainPreferences.getString(
                StringDecoder.decodeB("",
                    (CharKeysA.keyA() xor 0x4CDEF938).toChar(), (CharKeysC.keyC() xor 0x98040459.toInt()).toChar(),
                    (CharKeysB.keyB() xor 0xAA995516.toInt()).toChar()
                ),
                null
            )
            if (secondName != null) {
                val secondUnwrapped = plainPreferences.getString(
                    StringDecoder.decodeA("",
                        (CharKeysA.keyA() xor 0x4CDEF9F1).toChar(), (CharKeysB.keyB() xor 0xAA99551D.toInt()).toChar()
                    ),
                    null
                )
                val metaName = EncryptedPayload.Label.labelB
                // Reuses keyBlob from the first payload, so both payloads are wrapped with the
                // same key material.
                val payload2 = EncryptedPayload(secondName, metaName, secondUnwrapped, metaName, keyBlob)
                val secondWrapped = encryptedPayload.wrapBytes(payload2)
                // Unlike the first payload, this single byte array is stored as hex text.
                val hex = HexUtils.toHex(secondWrapped)
                editor.putString(
                    StringDecoder.decodeB("",
                        (CharKeysB.keyB() xor 0xAA99556B.toInt()).toChar(), (CharKeysC.keyC() xor 0x98040413.toInt()).toChar(),
                        (CharKeysA.keyA() xor 0x4CDEF9A1).toChar()
                    ),
                    hex
                )
            }

            // One commit writes all staged entries together, so the encrypted side gets either
            // every entry or none.
            committed = editor.commit()
        } catch (e: Exception) {
            // Only an ApiException triggers a reset; any other exception leaves the plain file as
            // it was before being rethrown.
            if (e is ApiException) {
                resetPreferences(encryptedPayload, plainPreferences)
            }
            val guard = guardB
            if ((guardA + guard) * guard % guardD != guardC) {
                guardB = eightyValue()
                guardC = eightyValue()
            }
            throw e
        }
        // Plain data is cleared only after the encrypted copy is committed; a false commit keeps
        // it, so status() returns NOT_MIGRATED and a later call can migrate again.
        if (committed) {
            resetPreferences(encryptedPayload, plainPreferences)
        }
        return committed
    }

    /**
     * These counters are shared by every instance, and the three helper functions return the fixed
     * values 0, 80 and 2 used in the guard checks.
     */
    companion object {
        // Guard counters; the branches that update them do not affect any result.
        @JvmField
        var guardA: Int = 1
        @JvmField
        var guardB: Int = 75
        @JvmField
        var guardC: Int = 0
        @JvmField
        var guardD: Int = 2

        @JvmStatic
        fun zeroValue(): Int {
            return 0
        }

        @JvmStatic
        fun eightyValue(): Int {
            return 80
        }

        @JvmStatic
        fun twoValue(): Int {
            return 2
        }
    }
}
