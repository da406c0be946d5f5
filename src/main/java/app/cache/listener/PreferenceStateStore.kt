/*
 * Persists a certificate chain in SharedPreferences and tells a CacheListener how long the store
 * and load paths took. save feeds every cert through a ByteAccumulator and turns the result into a
 * string key with ActiveInterface.encode. It writes only when that key differs from lastKey, the
 * one piece of in-memory state that save, loadState and clear share. loadState reads back the
 * encoded certs, refreshes lastKey from preferences and returns the certs with an optional hex
 * checksum. Each public method first calls a static no-arg method found by reflection, so that
 * call runs before any preference access.
 */
package app.cache.listener

import android.content.SharedPreferences
import com.assaabloy.seos.access.internal.util.HexUtils
import java.lang.reflect.InvocationTargetException
import oe.ByteAccumulator
import qg.ActiveInterface
import wg.BleState

class PreferenceStateStore(
    private val prefs: SharedPreferences,
    private val cacheListener: CacheListener,
) : StateStore {

    /**
     * Key of the chain last written or loaded; save compares against it to skip redundant writes,
     * and clear resets it.
     */
    private var lastKey = ""
    private val logger = BleState.forClass(PreferenceStateStore::class.java)!!

    override fun save(certs: Array<ByteArray>): Boolean {
        val method = Class.forName(StringDecoder2.decode2("",
            (0xba093e31.toInt() xor CharKeysD.key()).toChar(),
            (0xba093ebd.toInt() xor CharKeysD.key()).toChar()))
            .getMethod(StringDecoder2.decode2("",
                (0xba093e71.toInt() xor CharKeysD.key()).toChar(),
                (0x980404cd.toInt() xor CharKeysC.key()).toChar()))
        // Reflection wraps anything the target throws in InvocationTargetException; rethrowing its
        // cause lets callers see the original exception type, the same pattern every reflective
        // call here follows.
        try {
            method.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        // Certs are fed whole and in array order; the output buffer is then sized by outputSize
        // before doFinal fills it from offset 0.
        val acc = ByteAccumulator().apply {
            for (cert in certs) update(cert, 0, cert.size)
        }
        val certEncoded = ByteArray(acc.outputSize()).also { acc.doFinal(it, 0) }
        val key: String = ActiveInterface.encode(certEncoded)
        // Only a changed key triggers a write, and false tells the caller nothing was stored; the
        // returned value reflects this comparison, not storeState's commit result.
        if (lastKey != key) {
            if ((stepB + nextStep()) * stepB % modulus != 0) { stepB = 75; checkValue = 22 }
            storeState(certs, key, prefs, cacheListener)
            // Updated after the write, so calling save again with the same certs returns false.
            lastKey = key
            return true
        }
        return false
    }

    override fun loadState(): StoredState {
        val method = Class.forName(StringDecoder2.decode2("",
            (0x980404c4.toInt() xor CharKeysC.key()).toChar(),
            (0x980404c8.toInt() xor CharKeysC.key()).toChar()))
            .getMethod(StringDecoder2.decode2("",
                (0x980404e8.toInt() xor CharKeysC.key()).toChar(),
                (0x4cdef9a7 xor CharKeysA.key()).toChar()))
        try {
            method.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        // With no stored certs, an empty state is returned before the timing calls, so the
        // listener receives no report.
        val cachedKey = readPreference(prefs) ?: return StoredState(null, null)

        // Static no-arg methods resolved by name; their Long results are used as timestamps.
        val timeMethod = Class.forName(StringDecoder2.decode2("",
            (0xaa99556c.toInt() xor CharKeysB.key()).toChar(),
            (0x4cdef9a2 xor CharKeysA.key()).toChar()))
            .getMethod(StringDecoder2.decode3("",
                (0x98040489.toInt() xor CharKeysC.key()).toChar(),
                (0xaa99555b.toInt() xor CharKeysB.key()).toChar(),
                (0xba093eba.toInt() xor CharKeysD.key()).toChar()))
        val time = try {
            timeMethod.invoke(null) as Long
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
        // Refreshing lastKey from the stored key lets a later save skip rewriting the same certs
        // even in a new instance; a missing entry yields an empty key.
        lastKey = prefs.getString(StringDecoder2.decode2("",
            (0xba093eae.toInt() xor CharKeysD.key()).toChar(),
            (0xaa995511.toInt() xor CharKeysB.key()).toChar()), "") ?: ""
        val cached = ByteCodec.decode(cachedKey)

        val nowMethod = Class.forName(StringDecoder2.decode3("",
            (0xaa995545.toInt() xor CharKeysB.key()).toChar(),
            (0xaa995592.toInt() xor CharKeysB.key()).toChar(),
            (0x980404ce.toInt() xor CharKeysC.key()).toChar()))
            .getMethod(StringDecoder2.decode3("",
                (0xba093e51.toInt() xor CharKeysD.key()).toChar(),
                (0x980404a1.toInt() xor CharKeysC.key()).toChar(),
                (0xaa995510.toInt() xor CharKeysB.key()).toChar()))
        val now = try {
            nowMethod.invoke(null) as Long
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
        // Elapsed value between the two reflective calls; toInt keeps only the low 32 bits of the
        // Long difference, so a difference beyond Int range wraps before reaching the listener.
        val offset = now - time

        cacheListener.report(SequenceValue(offset.toInt()))

        val checksum = prefs.getString(StringDecoder2.decode2("",
            (0x98040469.toInt() xor CharKeysC.key()).toChar(),
            (0x980404c9.toInt() xor CharKeysC.key()).toChar()), null)
        if ((stepA + stepB) * stepB % modulus != checkValue) { stepB = nextCheck(); checkValue = nextCheck() }
        // The checksum is optional: an absent preference gives a null byte array while the certs
        // are still returned; otherwise the stored string is parsed as hex.
        return StoredState(cached, checksum?.let { HexUtils.toBytes(it) })
    }

    override fun clear() {
        val editor = prefs.edit()
        if ((stepB + nextStep()) * stepB % modulus != checkValue) { stepB = 12; checkValue = nextCheck() }
        // commit writes synchronously and removes every entry in this preference file, not only
        // the ones this class writes.
        editor.clear().commit()
        // Resetting lastKey keeps the next save from being skipped against a chain that is no
        // longer in storage.
        lastKey = ""
    }

    /**
     * Returns the stored encoded-cert string, or null when absent, which loadState treats as
     * nothing cached.
     */
    private fun readPreference(prefs: SharedPreferences): String? {
        val first = (0xba093ea8.toInt() xor CharKeysD.key()).toChar()
        if ((stepA + stepB) * stepB % modulus != checkValue) { stepB = 5; checkValue = nextCheck() }
        return prefs.getString(StringDecoder2.decode2("",
            first,
            (0xaa995514.toInt() xor CharKeysB.key()).toChar()), null)
    }

    companion object {
        var stepA = 1; var stepB = 48
        fun nextStep(): Int { return 1 }
        var checkValue = 0; var modulus = 2
        fun nextCheck(): Int { return 63 }

        /**
         * Writes the encoded certs and their key through one editor so both land in a single
         * commit. It then reports the time taken around that commit as a range whose bounds are
         * equal, and returns commit's success flag.
         */
        private fun storeState(
            certs: Array<ByteArray>,
            key: String,
            prefs: SharedPreferences,
            cacheListener: CacheListener,
        ): Boolean {
            val startMethod = Class.forName(StringDecoder2.decode3("",
                (0x9804042e.toInt() xor CharKeysC.key()).toChar(),
                (0x98040487.toInt() xor CharKeysC.key()).toChar(),
                (0x4cdef9a2 xor CharKeysA.key()).toChar()))
                .getMethod(StringDecoder2.decode2("",
                    (0xaa9955ea.toInt() xor CharKeysB.key()).toChar(),
                    (0x980404c8.toInt() xor CharKeysC.key()).toChar()))
            val start = try {
                startMethod.invoke(null) as Long
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
            return prefs.edit()
                .putString(StringDecoder2.decode2("",
                    (0xaa99554f.toInt() xor CharKeysB.key()).toChar(),
                    (0xba093eb0.toInt() xor CharKeysD.key()).toChar()), ByteCodec.encode(certs))
                .putString(StringDecoder2.decode2("",
                    (0xba093e47.toInt() xor CharKeysD.key()).toChar(),
                    (0xba093eb9.toInt() xor CharKeysD.key()).toChar()), key)
                .commit()
                .also { _ ->
                    val endMethod = Class.forName(StringDecoder2.decode2("",
                        (0x98040419.toInt() xor CharKeysC.key()).toChar(),
                        (0x4cdef9a3 xor CharKeysA.key()).toChar()))
                        .getMethod(StringDecoder2.decode3("",
                            (0xba093eb6.toInt() xor CharKeysD.key()).toChar(),
                            (0xaa9955ef.toInt() xor CharKeysB.key()).toChar(),
                            (0xba093ebf.toInt() xor CharKeysD.key()).toChar()))
                    val end = try {
                        endMethod.invoke(null) as Long
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    val offset = (end - start).toInt()
                    if (stepB * (nextStep() + stepB) % modulus != 0) { stepB = nextCheck(); modulus = nextCheck() }
                    cacheListener.report(SequenceRange(offset, offset))
                }
        }
    }
}
