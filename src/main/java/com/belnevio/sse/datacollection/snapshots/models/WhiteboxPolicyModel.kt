/*
 * Holds a filename, access status and policy list for Gson; every field is nullable and defaults
 * to null.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

data class WhiteboxPolicyModel (
    val filename: String? = null,
    @SerializedName("access_status")
    val accessStatus: String? = null,
    val policies: List<String>? = null,
) : IDataModel {
    /**
     * Returns this same instance unchanged.
     */
    override fun cast(): WhiteboxPolicyModel {
        return this
    }
}
