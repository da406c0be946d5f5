/*
 * Holds one reading of three accelerometer and three gyroscope axis values, each defaulting to
 * 0.0, with a companion exposing fixed integer getters and mutable integer fields to Java as
 * statics.
 */
package com.belnevio.sse.models

/**
 * Data class equality and copy compare all six values.
 */
data class AccelerometerData(
    var accelerometerX: Double=0.0,
    var accelerometerY: Double=0.0,
var accelerometerZ: Double=0.0,

var gyroscopeX: Double=0.0,
var gyroscopeY: Double=0.0,
var gyroscopeZ: Double=0.0,

) {
    /**
     * These getters return the same number on every call.
     */
    companion object {
        @JvmStatic
        fun constantTwo(): Int {
            return 2
        }

        @JvmStatic
        fun constantZero(): Int {
            return 0
        }

        @JvmStatic
        fun constantOne(): Int {
            return 1
        }

        @JvmStatic
        fun resetValue(): Int {
            return 51
        }

        /**
         * These four fields are single values shared by every caller, so a write is seen
         * everywhere.
         */
        @JvmField
        var check=0

        @JvmField
        var stepOne=1

        @JvmField
        var mod=2

        @JvmField
        var count=94
    }
}
