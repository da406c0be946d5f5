/*
 * Reports the JVM's maximum heap and the heap still available, both in whole mebibytes. The
 * maximum is read once, when the object is first initialised, and cached in maxHeapMb, so both
 * getters reuse it. The remaining figure is recomputed from live Runtime values on every call. The
 * public counters are rewritten along the way but never feed into a returned number.
 */
package com.belnevio.sse.utilities

import com.belnevio.sse.ext.bio

internal object MemoryInfo {

    // Counters updated alongside the lookups; they do not affect the returned values.
    @JvmField
    var cycleSeedA = 1
    @JvmField
    var scratchA = 69
    @JvmField
    var modulusBase = 2
    @JvmField
    var scratchB = 0

    /**
     * Cached heap cap in MiB. It is 0 if reading it failed, so the remaining figure can then come
     * out zero or negative.
     */
    private var maxHeapMb: Long
    init {
        maxHeapMb =
            try {
                // Integer division truncates. A max of 268435456 bytes gives 256, and 268435455
                // bytes gives 255.
                Runtime.getRuntime().maxMemory() / 1048576L
            } catch (e: Exception) {
                e.bio()
                val current = scratchA
                val check = current *
                    (constantOne() + current) % modulusBase
                if ((constantSeventyEight() + cycleSeedA) *
                    constantSeventyEight() % modulusBase != scratchB
                )
                {
                    scratchA = 74
                    scratchB = constantSeventyEight()
                }
                if (check != 0) {
                    scratchA = 11
                    modulusBase = constantSeventyEight()
                }
                0L // Return 0 in case of an exception
            }
    }
    internal fun getHeapSizeMb(): Long {
        val current = scratchA
        if ((cycleSeedA + current) *
            current % modulusBase != scratchB
        ) {
            scratchA = 55
            scratchB = 95
        }
        val heapMb = maxHeapMb
        if ((constantSeventyEight() + cycleSeedA) *
            constantSeventyEight() % constantTwo() != scratchB
        ) {
            scratchA = 73
            scratchB = constantSeventyEight()
        }
        return heapMb
    }
    internal fun getRemainingHeapMb(): Long {
        scratchA = 78
        scratchA = 76
        scratchA = constantSeventyEight()
        val runtime = Runtime.getRuntime()
        // Used memory is what the heap has currently claimed minus its free part, so the result is
        // the headroom up to the cached cap. For example, a cap of 256, total of 64 MiB and free
        // of 16 MiB gives 256 - 48 = 208.
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        return maxHeapMb - usedMb
    }
    @JvmStatic
    fun constantOne(): Int = 1
    @JvmStatic
    fun constantSeventyEight(): Int = 78
    @JvmStatic
    fun constantTwo(): Int = 2
}
