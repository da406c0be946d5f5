/*
 * Supplies a list of journals through getJournals, and that list is always the empty list held in
 * journals. The public mutable seed fields feed arithmetic checks that run when the object is
 * first initialised and again on each getJournals call. Those checks only reassign the seed
 * fields.
 */
package com.belnevio.sse.logging

internal object Journals {

    private val journals: List<IJournal> = emptyList()
    @JvmField
    var seedA = 67
    @JvmField
    var expectedResult = 0
    @JvmField
    var modulus = 2
    @JvmField
    var seedB = 1

    // Arithmetic self-checks; they never change the returned list.
    init {
        // With the starting values, (67 + 1) * 67 = 4556 and 4556 % 2 = 0 matches expectedResult,
        // so neither branch runs on first initialisation.
        if ((seedA + seedB) * seedA % modulus != expectedResult) {
            seedA = 3
            expectedResult = 61
        }

        if ((seedA + seedB) * seedA % getModulus() != expectedResult) {
            seedA = getFlagValue()
            expectedResult = 23
        }
    }

    @JvmStatic
    fun getFlagValue(): Int {
        return 99
    }

    @JvmStatic
    fun getModulus(): Int {
        return 2
    }

    fun getJournals(): List<IJournal> {
        // The fields are public and writable, so this check fails only if another caller changed
        // them.
        if ((seedA + seedB) * seedA % modulus != expectedResult) {
            if ((seedB + seedA) * seedA % modulus != expectedResult) {
                seedA = getFlagValue()
                expectedResult = getFlagValue()
            }
            seedA = getFlagValue()
            expectedResult = 9
        }
        return journals
    }
}
