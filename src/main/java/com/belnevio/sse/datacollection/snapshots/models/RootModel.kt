/*
 * Holds one root-status snapshot whose fields Gson maps to snake_case JSON keys, and which exposes
 * itself as an IDataModel.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

/**
 * Every property defaults to null, so any JSON key that is absent stays null.
 */
data class RootModel(

    @SerializedName("root_status_code")
    val rootStatus: String? = null,

    @SerializedName("root_status_reason_code")
    val rootReasonCode: String? = null,

    @SerializedName("sdk_version")
    val sdkVersion: String? = null,

    @SerializedName("root_version")
    val rootVersion: String? = null,

    @SerializedName("sigfile_version")
    val sigFileVersion: String? = null,

    @SerializedName("root_list")
    val rootList: List<String>? = null

): IDataModel {
    /**
     * Returns this same instance, not a copy.
     */
    override fun cast(): IDataModel = this
}
