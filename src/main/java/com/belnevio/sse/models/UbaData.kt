/*
 * Keeps the JSON under key "b_payload" as an untyped Gson JsonElement tree.
 */
package com.belnevio.sse.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class UbaData(
  @SerializedName("b_payload")
  val payload: JsonElement
)
