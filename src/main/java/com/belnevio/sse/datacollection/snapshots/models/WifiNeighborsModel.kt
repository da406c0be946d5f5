/*
 * Holds one scanned Wi-Fi neighbor as four nullable strings defaulting to null, plus companion
 * values that Java sees as static members.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.belnevio.sse.datacollection.IDataModel

/**
 * WifiNeighborsModel holds the scan data of a neighboring Wi-Fi network. [cast] returns the
 * model itself.
 */
data class WifiNeighborsModel(
    val ssid: String? = null,
    val capabilities: String? = null,
    val frequency: String? = null,
    val level: String? = null
) : IDataModel {

    /**
     * Returns this same instance with its concrete type, so no copy is made.
     */
    override fun cast(): WifiNeighborsModel {
        return this
    }

    companion object {
        @JvmField
        var test: Int = 0
        @JvmField
        var tester: Int = 8
        @JvmField
        var testTwo: Int = 2
        @JvmField
        var testThree: Int = 1

        @JvmStatic
        fun unitValue(): Int{
            return 1
        }

        @JvmStatic
        fun constantFiftyNine(): Int{
            return 59
        }

        @JvmStatic
        fun constantTwo(): Int{
            return 2
        }

        @JvmStatic
        fun constantZero(): Int{
            return 0
        }
    }
}
