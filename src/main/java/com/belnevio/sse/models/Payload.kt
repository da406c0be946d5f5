/*
 * Gson maps the JSON keys encryptedBody, header and integrity onto these mutable properties.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class Payload(
    @SerializedName("encryptedBody") var encryptedBody: String,
    @SerializedName("header") var header: PayloadHeader,
    @SerializedName("integrity") var integrity: PayloadIntegrity
)
