/*
 * Data class pairing a nullable result string with a required date, which is kept as unparsed
 * text.
 */
package com.belnevio.sse.models

data class BiometricResult(
  val result: String?,
  val date: String,
)
