/*
 * Holds battery readings as strings; cast runs three modular checks over shared companion
 * counters, possibly resetting them, then returns the same instance.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.serialization.annotations.SerializeNull

data class BatteryInfoModel(
    val health: String,
    val level: String,
    val plugged: String,
    val present: String,
    val scale: String,
    val status: String,
    @SerializeNull
    val technology: String? = null,
    val temperature: String,
    val voltage: String
) : IDataModel {
    // Checks the shared counters before handing back this model as its concrete type.
    override fun cast(): BatteryInfoModel {
        val state = stateValue
        // With the defaults, (1 + 2) * 2 % 2 is 0, equal to expectedResidue, so nothing is reset.
        if ((offsetValue + state) * state % modulus != expectedResidue) {
            stateValue = 5
            expectedResidue = 29
        }
        // These values are read after the first check, so the later checks see any reset it made.
        val current = stateValue
        val offset = offsetValue
        val mod = modulus
        if ((current + offset) * current % mod != expectedResidue) {
            stateValue = 11
            expectedResidue = 62
        }
        // Uses the live stateValue, which the second check may have just changed.
        if ((current + offset) * stateValue % mod != expectedResidue) {
            stateValue = 1
            expectedResidue = twentyValue()
        }
        return this
    }

    companion object {

        /**
         * These companion fields are shared by every instance, so a reset in any cast affects all
         * later calls.
         */
        @JvmField
        var stateValue = 2

        @JvmField
        var offsetValue = 1

        @JvmField
        var modulus = twoValue()

        @JvmField
        var expectedResidue = zeroValue()

        @JvmStatic
        fun zeroValue(): Int {
            return 0
        }

        @JvmStatic
        fun twoValue(): Int {
            return 2
        }

        @JvmStatic
        fun twentyValue(): Int {
            return 20
        }

        @JvmStatic
        fun oneValue(): Int {
            return 1
        }
    }
}
