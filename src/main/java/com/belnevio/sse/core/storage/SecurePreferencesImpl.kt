/*
 * Stores values in one Android SharedPreferences file per ColorBoxes entry, naming each entry by
 * the SHA-256 hex of the caller's key and holding AES-encrypted, Base64-encoded bytes. initialize
 * must run first: it opens each box's file into prefsList at that box's index, creates the box's
 * AES key through MMECore's crypto, and opens a separate file for unencrypted plain-text entries.
 * The string and object calls are built on the same encrypt-and-store path, and objects add Java
 * serialization with a SHA-256 prefix that is checked on read. Signature files split each value
 * across the plain-text file and the black box, so a read can check one copy against the other.
 */
package com.belnevio.sse.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.belnevio.InMobileException
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.ext.toSha256Encoded
import com.belnevio.sse.ext.toSha256Hex
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecurePreferencesImpl : ISecureStorage {

    /**
     * Indexed by ColorBoxes.index; getBox reads from here, so it only holds files after initialize
     * has run.
     */
    private val prefsList = mutableListOf<SharedPreferences>()
    /**
     * Guards initialize and destroy so the list, the keys and the flag change together.
     */
    @Volatile private var lock = Any()
    /**
     * Set at the end of initialize so a second call returns early instead of adding duplicate
     * files and keys; destroy clears it.
     */
    @Volatile private var initialized = false
    /**
     * Replaced by its default value when an152kgatwnyy1kd runs.
     */
    internal var securePreferenceStore = "wlwdefhfh-fwhfih2ih2-12912iudncd-wuedhbu3uhc-19081u8y33jn"
    private var defaultSecurePreferenceStore = "2h0h2u2oufbhfhd20-f2ihf2hboh2bo=3fi9233i=29f9j2i=-2h3f2hi"
    /**
     * Replaced by its default value when hd20bo2osh0981s runs.
     */
    internal var securePreferenceStoref = "h9f239bhu332fhug23obf=3fv3u32fh020ho-f2uh3bgu3bixbnguwii21"
    private var defaultSecurePreferenceStoref = "pmu3pu03pj2p2-vfv=cv-3p03-3ic2h2pn2-cj;mwwln1l1wnllncwe"
    /**
     * Plain-text file opened in initialize; touching it before then throws
     * UninitializedPropertyAccessException, and destroy depends on it too.
     */
    private lateinit var sharedPrefs: SharedPreferences


    override fun preload() {

    }

    /**
     * Empties every box file, asks the crypto layer to destroy each box's AES key, then empties
     * the plain-text file.
     */
    override suspend fun destroy() = synchronized(lock) {
        initialized = false
        prefsList.forEach { it.edit().clear().apply() }
        ColorBoxes.values().forEach {
            MMECore.getInstance().crypto.destroyKey(it.key)
        }
        sharedPrefs.edit().clear().apply()
    }


    override fun initialize() {
        synchronized(lock) {
            if (initialized) return
            val core = MMECore.getInstance()
            // add(index, ...) inserts and throws if the index exceeds the current size, so going
            // through boxes in enum order is what keeps prefsList[box.index] pointing at that
            // box's file.
            enumValues<ColorBoxes>().forEach { box ->
                prefsList.add(
                    box.index,
                    core.appContext.getSharedPreferences(
                        box.uuid,
                        Context.MODE_PRIVATE
                    )
                )
                // One key per box, named by box.key; every encrypt and decrypt below selects it by
                // that same name.
                core.crypto.generateAesKey(box.key)
            }

            sharedPrefs = core.appContext
                .getSharedPreferences(
                    SHARED_PREFS,
                    Context.MODE_PRIVATE
                )
            initialized = true
        }
    }

    /**
     * Looks up the hashed name, matching how the put methods store entries; nothing is decrypted.
     */
    override suspend fun exists(colorBox: ColorBoxes, key: String)= getBox(colorBox)
        .contains(key.toSha256Hex())

    /**
     * Returns a file that is already open; the results of the two check calls are ignored.
     */
    override suspend fun getBox(colorBox: ColorBoxes): SharedPreferences {
        beu7ydyq6y3hbbd()
        when (colorBox) {
            ColorBoxes.COLORBOX_WHITE, ColorBoxes.COLORBOX_GREY, ColorBoxes.COLORBOX_BLACK -> g7yfui3389h2hd2()
            else -> {}
        }
        return prefsList[colorBox.index]
    }

    //region Public methods
    override suspend fun getBytes(
        colorBox: ColorBoxes,
        key: String,
        default: ByteArray?
    ): ByteArray? {
        // A missing entry gives default; a decode or decryption failure is passed to bio and also
        // gives default, so callers cannot tell the two apart.
        return try {
            val box  = getBox(colorBox)
            val hash = key.toSha256Hex()
            val enc  = box.getString(hash, null)

            enc?.let {
                it.base64Decode().let { e ->
                    MMECore.getInstance().let { core ->
                        val decrypted =
                            core.crypto.decryptAes(colorBox.key, e)

                        decrypted
                    }
                }
            } ?: default

        } catch (e: Exception) {
            e.bio()
            default
        }
    }

    override suspend fun putBytes(colorBox: ColorBoxes, key: String, value: ByteArray) {
        // On API 23 and below, values over 4072 bytes are refused: 5000 bytes throws on API 23,
        // while the same input is stored on API 24. The throw sits outside the try, so it reaches
        // the caller.
        if (Build.VERSION.SDK_INT <= 23 && value.size > 4072) throw InMobileException(
            "INPUT_TOO_LARGE_EXCEPTION",
            "8011",
            "Input size too large"
        )
        try {
            val core = MMECore.getInstance()
            val enc  = core.crypto.encryptAes(colorBox.key, value)
            val box  = getBox(colorBox)
            val hash = key.toSha256Hex()

            // apply commits to memory and writes to disk asynchronously; an encryption failure is
            // reported to bio and nothing is stored.
            box.edit()
                .putString(hash, enc.base64Encode()).apply()
        } catch (e: Exception) {
            e.bio()
        }
    }

    override suspend fun getString(
        colorBox: ColorBoxes,
        key: String,
        default: String?
    ): String? {
        return try {
            val box  = getBox(colorBox)
            val hash = key.toSha256Hex()
            val enc  = box.getString(hash, null)

            enc?.let {
                it.base64Decode().let { e ->
                    MMECore.getInstance().let { core ->
                        val decrypted =
                            core.crypto.decryptAes(colorBox.key, e)
                        // Kotlin's String(ByteArray) decodes as UTF-8, matching the encoding
                        // putString uses.
                        String(decrypted)
                    }
                }
            } ?: default

        } catch (e: Exception) {
            e.bio()
            default
        }
    }

    override suspend fun putString(colorBox: ColorBoxes, key: String, value: String) {

        // The size limit counts UTF-8 bytes, not characters: 2000 three-byte characters make 6000
        // bytes and are rejected on API 23.
        val utf8Value = value.toByteArray(UTF8_CHARSET)
        if (Build.VERSION.SDK_INT > 23 || utf8Value.size <= 4072) {
            try {
                val core = MMECore.getInstance()
                val enc  = core.crypto.encryptAes(colorBox.key, utf8Value)
                val box  = getBox(colorBox)
                val hash = key.toSha256Hex()

                box.edit()
                    .putString(hash, enc.base64Encode()).apply()
            } catch (e: Exception) {
                e.bio()
            }
        } else {
            throw InMobileException("INPUT_TOO_LARGE_EXCEPTION", "8011", "Input size too large")
        }
    }

    override suspend fun remove(colorBox: ColorBoxes, key: String) {
        getBox(colorBox)
            .edit()
            .remove(key.toSha256Hex())
            .apply()
        g7yfui3389h2hd2()
    }

    override suspend fun clear(colorBox: ColorBoxes) {
        // Removes every entry in this box, but the box's AES key stays in place.
        getBox(colorBox)
            .edit()
            .clear()
            .apply()
    }

    override suspend fun putObject(
        colorBox: ColorBoxes,
        key: String,
        value: Any?
    ) {
        // Serialization runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            ByteArrayOutputStream().use { b ->
                ObjectOutputStream(b).use { o ->
                    try {
                        // If writeObject fails, the error is only reported and nothing is stored.
                        o.writeObject(value)
                    } catch (e: Exception) {
                        e.bio()
                        return@withContext
                    }
                    // The stored layout is 32 digest bytes followed by the serialized form, so a
                    // 100-byte serialization becomes 132 bytes and still falls under putBytes'
                    // size limit.
                    val arr = b.toByteArray().let { data ->
                        // Attach SHA-256 to pre-check
                        data.sha256() + data
                    }
                    putBytes(
                        colorBox,
                        key,
                        arr
                    )
                }
            }
        }

    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T> getObject(
        colorBox: ColorBoxes,
        key: String
    ): T? {
        // An entry that is absent or cannot be decrypted returns null.
        val encoded: ByteArray =
            getBytes(
                colorBox,
                key
            ) ?: return null
        // Slice sha256
        val sha256 = encoded.sliceArray(0..31)
        // Full secureobject
        val android = encoded.sliceArray(32 until encoded.size)

        // A digest mismatch, for example bytes written by putBytes rather than putObject, returns
        // null before any deserialization.
        if (!sha256.contentEquals(
                android.sha256()
            )
        ) return null
        return withContext(Dispatchers.IO) {
            ObjectInputStream(ByteArrayInputStream(android)).use {
                // The cast is unchecked because of type erasure, so a wrong T only fails where the
                // caller uses the result.
                it.readObject() as T?
            }
        }
    }

    /**
     * Stored unencrypted under the key exactly as given, not hashed, in the separate plain-text
     * file.
     */
    override suspend fun putPlainText(key: String, value: String) {
        sharedPrefs.edit().putString(key, value).apply()
    }

    override suspend fun getPlainText(key: String, default: String?): String? {
        return sharedPrefs.getString(key, default)
    }

    override suspend fun removePlainText(key: String) {
        sharedPrefs.edit().remove(key).apply()
    }

    override suspend fun putSigfile(key: String, value: String) {
        // The Base64 value goes into the plain-text file, and its SHA-256 goes encrypted into the
        // black box; the two entries are named from different prefixes plus the key.
        val psf = (sig_cch + key).toSha256Hex()
        val psalua = (sig_cch_alua + key).toSha256Encoded()
        val cn = value.base64Encode()
        val vf = cn.toSha256Encoded()
        putString(ColorBoxes.COLORBOX_BLACK, psalua, vf)
        putPlainText(psf, cn)
    }

    override suspend fun getSigfile(key: String, default: String?): String? {
        val h2 = (sig_cch + key).toSha256Hex()
        val eh = (sig_cch_alua + key).toSha256Encoded()
        val va = getString(ColorBoxes.COLORBOX_BLACK, eh)
        val pri = getPlainText(h2)
        // Returns the decoded value only when both entries exist and the stored digest equals the
        // digest of the plain-text copy; a missing entry or a mismatch gives null.
        val resCheck = if (va != null && pri != null) {
            if (va != pri.toSha256Encoded()) return null
            else {
                val arr = pri.base64Decode()
                String(arr)
            }
        } else null
        return resCheck
    }

    override suspend fun removeSigfile(key: String) {
        // The same two entries putSigfile writes.
        val psf = (sig_cch + key).toSha256Hex()
        val psalua = (sig_cch_alua + key).toSha256Encoded()
        removePlainText(psf)
        remove(ColorBoxes.COLORBOX_BLACK, psalua)
    }

    //endregion

    companion object {
        /**
         * Name of the plain-text file, followed by the two prefixes that give a sigfile's two
         * entries different names.
         */
        private const val SHARED_PREFS = "1b765411-49d1-413b-b667-2950763a671a"
        private const val sig_cch = "fa3ec31b-1426-4a83-b452-60df3ccb83cd"
        private const val sig_cch_alua = "68d8cd61-9609-4ec6-b8f7-9cfded8b47df"
        private val UTF8_CHARSET = charset("UTF-8")
    }

    fun oj2j02djjncnud9(): Boolean {
        return true
    }

    fun b187dgja62jhdsv(): Boolean {
        return true
    }

    /**
     * Always returns true; getBox calls it and ignores the result.
     */
    fun beu7ydyq6y3hbbd(): Boolean {
        return true
    }

    fun bg81js7gkd91s3i(): Boolean {
        return true
    }

    fun g7yfui3389h2hd2(): Boolean {
        return true
    }

    fun an152kgatwnyy1kd() {
        securePreferenceStore = defaultSecurePreferenceStore
    }

    fun bas18s6gha871sh() {
        // Runs on the main thread after 42 to 1378 ms, because nextInt(1337) yields 0 to 1336.
        Handler(Looper.getMainLooper()).postDelayed({
            // Reports a stack-less exception to the uncaught-exception handler if the comparison throws
            try {
                val s: String? = null
                s.equals(null)
            } catch (ignored: Exception) {
                val t = Thread.currentThread()
                val e = Exception()
                e.stackTrace = arrayOf()
                t.uncaughtExceptionHandler?.uncaughtException(t, e)
            }
        }, Random().nextInt(1337).toLong() + 42)
    }

    fun hd20bo2osh0981s() {
        securePreferenceStoref = defaultSecurePreferenceStoref
    }

    fun bn128ksntwyh3kf() {
        // Runs on the main thread after 100 to 4631 ms, because nextInt(4532) yields 0 to 4531.
        Handler(Looper.getMainLooper()).postDelayed({
            // Reports a stack-less exception to the uncaught-exception handler if the comparison throws
            try {
                val s: String? = null
                s.equals(null)
            } catch (ignored: Exception) {
                val t = Thread.currentThread()
                val e = Exception()
                e.stackTrace = arrayOf()
                t.uncaughtExceptionHandler?.uncaughtException(t, e)
            }
        }, Random().nextInt(4532).toLong() + 100)
    }
}
