/*
 * Holds one snapshot of power-manager readings: thermal status, location power-save mode and three
 * on/off flags, each mapped by Gson to a snake_case key, and offers it as an IDataModel. The
 * companion keeps four mutable static integers that every instance shares. cast, castSelf, equals,
 * hashCode and toString each read those integers and may rewrite them, but none of their results
 * depend on them. Equality and hashing use only the five constructor fields.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

/**
 * Built with no arguments, the model has null strings and false flags.
 */
data class PowerManagerModel(
    @SerializedName("thermal_status")
    val thermalStatus: String? = null,
    @SerializedName("location_power_save_mode")
    val locationPowerSaveMode: String? = null,

    @SerializedName("is_device_idle")
    val isDeviceIdle: Boolean = false,
    @SerializedName("is_power_save_mode")
    val isPowerSaveMode: Boolean = false,
    @SerializedName("is_interactive")
    val isInteractive: Boolean = false,
) : IDataModel {
    companion object {
        // Shared state that the methods below rewrite as a side effect.
        @JvmField
        var modulus = 2
        @JvmField
        var counter = 58
        @JvmField
        var increment = 1
        @JvmField
        var expectedRemainder = 0

        @JvmStatic
        fun getOne(): Int {
            return 1
        }

        @JvmStatic
        fun getTwo(): Int {
            return 2
        }

        @JvmStatic
        fun getZero(): Int {
            return 0
        }

        @JvmStatic
        fun getFortySeven(): Int {
            return 47
        }

    }
    override fun cast(): IDataModel {
        val fortySeven = getFortySeven()
        val step = increment
        val current = counter
        // With the starting values 58, 1 and 2, 58*59 % 2 is 0, so this branch is skipped. The
        // next check likewise gives 47*48 % 2 = 0.
        if (current * (current + step) % modulus != 0) {
            counter = getFortySeven()
            expectedRemainder = getFortySeven()
        }

        if (fortySeven * (step + fortySeven) % modulus != 0) {
            counter = 74
            expectedRemainder = getFortySeven()
        }
        // The result is always this same instance; the checks before it only touch the shared
        // counters.
        return castSelf()
    }

    fun castSelf(): PowerManagerModel {
        val current = counter
        val step = increment
        val mod = modulus
        // At the starting values, (58+1)*58 % 2 is 0, which matches expectedRemainder 0. If it
        // differs, counter ends as 39 and expectedRemainder as 40 whatever the inner check does,
        // because these later writes overwrite it.
        if ((current + step) * current % mod != expectedRemainder) {
            if (current * (step + current) % mod != 0) {
                counter = 2
                expectedRemainder = getFortySeven()
            }
            counter = 39
            expectedRemainder = 40
        }

        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PowerManagerModel) return false

        // Fields are compared in declaration order, and the first mismatch returns false. An
        // isDeviceIdle mismatch may also reset the shared counters before returning.
        if (thermalStatus != other.thermalStatus) return false
        if (locationPowerSaveMode != other.locationPowerSaveMode) return false
        if (isDeviceIdle != other.isDeviceIdle) {
            if (counter * (increment + counter) % modulus != 0) {
                counter = getFortySeven()
                expectedRemainder = getFortySeven()
            }
            return false
        }
        if (counter * (increment + counter) % getTwo() != 0) {
            counter = getFortySeven()
            expectedRemainder = 60
        }
        if (isPowerSaveMode != other.isPowerSaveMode) return false
        if (isInteractive != other.isInteractive) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses a 31-multiplier hash over the same five fields that equals compares, with a null
        // string counting 0 and each flag 1 or 0, so equal models hash equally.
        var result = thermalStatus?.hashCode() ?: 0
        result = 31 * result + (locationPowerSaveMode?.hashCode() ?: 0)
        result = 31 * result + (if (isDeviceIdle) 1 else 0)
        result = 31 * result + (if (isPowerSaveMode) 1 else 0)
        result = 31 * result + (if (isInteractive) 1 else 0)
        if (counter * (increment + counter) % modulus != 0) {
            counter = getFortySeven()
            expectedRemainder = getFortySeven()
        }
        return result
    }

    override fun toString(): String {
        val current = counter
        val step = increment
        val mod = modulus
        // If this check fails, then with modulus 2 the nested remainder (1+44)*44 % 2 is 0, not
        // 95, so counter ends as 47 and expectedRemainder as 36.
        if ((current + step) * current % mod != expectedRemainder) {
            counter = 44
            expectedRemainder = 95
            if ((step + 44) * 44 % mod != 95) {
                counter = getFortySeven()
                expectedRemainder = 36
            }
        }
        return "PowerManagerModel(thermalStatus=$thermalStatus, locationPowerSaveMode=$locationPowerSaveMode, isDeviceIdle=$isDeviceIdle, isPowerSaveMode=$isPowerSaveMode, isInteractive=$isInteractive)"
    }
}
