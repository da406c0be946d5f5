package com.belnevio.sse.core.payload

class OpaqueObjectImpl : IOpaqueObjectCore {
    companion object {
        // Guard state that the checks below read and overwrite.
        @JvmField
        var guardSeed = 44
        @JvmField
        var guardDivisor = 2
        @JvmField
        var guardStep = 1
        @JvmField
        var guardRemainder = 0

        init {
            // Starting values give 44 * 45 = 1980, which is even, so with divisor 2 this branch is
            // skipped.
            if (guardSeed * (guardStep + guardSeed) % guardDivisor != 0) {
                guardSeed = nextGuardSeed()
                guardRemainder = 69
            }

            // guardRemainder is still 0 here unless the branch above set it to 69.
            if ((guardStep + guardSeed) * guardSeed % guardDivisorValue() != guardRemainder) {
                guardSeed = 51
                guardRemainder = 15
            }
        }
    }

}
