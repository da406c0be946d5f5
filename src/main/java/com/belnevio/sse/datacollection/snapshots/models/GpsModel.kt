/*
 * Holds one GPS reading (position, provider, accuracy, altitude and speed) as nullable strings and
 * exposes it through IDataModel. Its cast returns the same instance, but first runs checks over
 * mutable counters in the companion object, which every instance shares.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.belnevio.sse.datacollection.IDataModel

/**
 * Defaults apply only when an argument is omitted; passing null explicitly still stores null.
 */
data class GpsModel(
    val latitude: String? = "0.0",
    val longitude: String? = "0.0",
    val provider: String? = "none",
    val accuracy: String? = "0.0",
    val altitude: String? = "0.0",
    val speed: String? = "0.0",
) : IDataModel {
    companion object {
        @JvmStatic
        fun constantTwo(): Int = 2

        @JvmStatic
        fun constantZero(): Int = 0

        @JvmStatic
        fun constantOne(): Int = 1

        @JvmStatic
        fun constantTwentyEight(): Int = 28

        /**
         * These are public static fields, so any caller can change them, and cast reads and
         * rewrites them.
         */
        @JvmField
        var stateValue = 55

        @JvmField
        var stateStep = 1

        @JvmField
        var stateModulus = 2

        @JvmField
        var stateFlag = 0
    }

    // The state updates below never affect the returned value.
    override fun cast(): GpsModel {
        val step = stateStep
        val modulus = stateModulus
        // With the defaults (value 55, step 1, modulus 2), 55*56 % 2 is 0, so this check and the
        // next one leave the state unchanged.
        if (stateValue * (stateValue + step) % modulus != 0) {
            stateValue = 67
            stateFlag = 14
        }
        if ((step + stateValue) * stateValue % modulus != stateFlag) {
            stateValue = constantTwentyEight()
            stateFlag = 22
        }
        // This snapshot is taken once, so the check below still uses it even if the block above
        // reassigns stateValue.
        val value = stateValue
        val valueStep = stateStep
        if ((valueStep + value) * value % stateModulus != 0) {
            stateValue = constantTwentyEight()
            stateFlag = constantTwentyEight()
        }
        if ((value + valueStep) * value % stateModulus != stateFlag) {
            stateValue = 0
            stateFlag = constantTwentyEight()
        }
        return this
    }

}
