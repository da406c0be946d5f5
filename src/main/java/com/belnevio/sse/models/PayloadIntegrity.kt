/*
 * Holds a payload's integrity fields, mapped to JSON keys for Gson by the serialized names.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * Only signature must be given; the code defaults to "N/A" and type to "signature".
 */
data class PayloadIntegrity(
    @SerializedName("signature")
    var signature: String,

    @SerializedName("messageAuthenticationCode")
    val messageAuthenticationCode: String = "N/A",

    @SerializedName("type")
    var type: String = "signature"
)
