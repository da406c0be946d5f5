/*
 * Gson-mapped app object payload whose type defaults to "customer_messages_get" when constructed
 * without an argument.
 */
package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IAppObjectData

data class InAuthenticatePendingMessageAppObjData(
    @SerializedName("type") override var type: String? = "customer_messages_get"
) : IAppObjectData
