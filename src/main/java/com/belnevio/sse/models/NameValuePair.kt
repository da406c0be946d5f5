/*
 * A name with an optional value, serialized by Gson as name and value.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class NameValuePair(@SerializedName("name") var name: String,
                         @SerializedName("value") var value: String? = null)
