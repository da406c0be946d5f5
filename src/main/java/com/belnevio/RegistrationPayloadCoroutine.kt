/*
 * Asks the MME core for a registration payload, records an API stat whose key depends on whether
 * both headers and host were given, then hands the payload and error to the callback.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.registrationPayloadCoroutine(
  headers: Map<String, String>?,
  host: String?,
  callback: InMobileCallback<ByteArray>
) {
  Bio.trace()
  val result = MMECore.instance.mme.generateRegistrationPayload(headers, host)
  Bio.trace()
  // The plain key is used only when both values are non-null; if either is null, the call is
  // counted under the overload key.
  if (headers != null && host != null) {
    ApiStats.store("MME:generateRegistrationPayload:", "MME:generateRegistrationPayload:")
  } else {
    ApiStats.store(
      "MME:Overloads:generateRegistrationPayload:",
      "MME:Overloads:generateRegistrationPayload:"
    )
  }
  Bio.trace()
  // Only the callback delivery is guarded; earlier failures propagate to the caller
  try {
    val data = result.result
    val error = result.error
    error?.prependCode("6002")
    callback.onComplete(data, error)
  } catch (e: Exception) {
    e.bio()
  }
}
