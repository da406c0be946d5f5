/*
 * Gson-mapped application object that pairs a type string with an optional GdisAppObjData payload.
 */
package com.belnevio.sse.models.appobjects

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.appobjectdata.GdisAppObjData

/**
 * The data property defaults to null when it is left out of the constructor call.
 */
data class GdisApplicationObject(
    @SerializedName("type")
    override var type: String,
    @SerializedName("data")
    var data: GdisAppObjData? = null
): IApplicationObject
