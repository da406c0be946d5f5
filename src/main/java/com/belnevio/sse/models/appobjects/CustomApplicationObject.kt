package com.belnevio.sse.models.appobjects

import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.appobjectdata.CustomLogAppObjData

/** A custom log event the host app reports. */
data class CustomApplicationObject(
    override var type: String,
    var data: CustomLogAppObjData? = null
) : IApplicationObject
