/*
 * Carries one network usage record for Gson, mapping its three nullable strings, null by default,
 * to snake_case JSON keys, and serves it as an IDataModel.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

data class NetDataUsageModel (
    @SerializedName("connection_type")
    val connectionType: String? = null,

    @SerializedName("bytes_sent")
    val bytesSent: String? = null,

    @SerializedName("bytes_received")
    val bytesReceived: String? = null

): IDataModel{

    /**
     * Satisfies IDataModel by returning this same instance under its concrete type.
     */
    override fun cast(): NetDataUsageModel{
        return this
    }

    companion object {
        @kotlin.jvm.JvmField
        var moduloDivisor = 2

        @kotlin.jvm.JvmField
        var guardValue = 0

        @kotlin.jvm.JvmField
        var stepOne = 1

        @kotlin.jvm.JvmField
        var stateValue = 36

        /**
         * Each helper boxes its constant through Integer.valueOf and unboxes it, so it returns
         * that plain Int.
         */
        @kotlin.jvm.JvmStatic
        fun returnZero() = Integer.valueOf(0).toInt()

        @kotlin.jvm.JvmStatic
        fun returnOne() = Integer.valueOf(1).toInt()

        @kotlin.jvm.JvmStatic
        fun returnTwo() = Integer.valueOf(2).toInt()

        @kotlin.jvm.JvmStatic
        fun returnThirtySeven() = Integer.valueOf(37).toInt()
    }
}
