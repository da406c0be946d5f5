/*
 * Holds an accelerometer snapshot as two string values that Gson maps to snake_case JSON keys,
 * plus companion integers and fixed-value getters callable from Java.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

/**
 * Data model for an accelerometer snapshot.
 */
data class AccelerometerModel(
    @SerializedName("total_acceleration")
    val totalAcceleration: String,
    @SerializedName("is_moving")
    val isMoving: String
) :
    IDataModel
{
    // Returns the same instance rather than a copy.
    override fun cast() = this

    companion object {

        @JvmField
        var stepUnit = 1

        @JvmField
        var divisor = 2

        @JvmField
        var guardState = 19

        @JvmField
        var guardCheck = 0

        @JvmStatic
        fun getModulusBase(): Int { return 2 }

        @JvmStatic
        fun getBaseline(): Int { return 26 }

        @JvmStatic
        fun getUnit(): Int { return 1 }

        @JvmStatic
        fun getResetValue(): Int { return 0 }
    }
}
