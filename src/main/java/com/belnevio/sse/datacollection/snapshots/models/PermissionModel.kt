/*
 * Pairs a permission name with its granted flag for Gson, which writes the flag under is_granted
 * and the name under its own property name.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName

data class PermissionModel(
    val permission: String,

    @SerializedName("is_granted")
    val isGranted: Boolean
){

    /**
     * Its vars are public static Java fields that any caller can change.
     */
    companion object {
        @kotlin.jvm.JvmField
        var guardA = 0

        @kotlin.jvm.JvmField
        var divisor = 2

        @kotlin.jvm.JvmField
        var stateB = 5

        @kotlin.jvm.JvmField
        var stepB = 1

        @kotlin.jvm.JvmStatic
        fun returnZero() = Integer.valueOf(0).toInt()

        @kotlin.jvm.JvmStatic
        fun returnTwo() = Integer.valueOf(2).toInt()

        @kotlin.jvm.JvmStatic
        fun returnOne() = Integer.valueOf(1).toInt()

        @kotlin.jvm.JvmStatic
        fun returnTwentyEight() = Integer.valueOf(28).toInt()
    }
}
