/*
 * Pairs a type string with its SignatureData in one mutable data record.
 */
package com.belnevio.sse.models

data class SignatureList(
  var type: String,
  var data: SignatureData
)
