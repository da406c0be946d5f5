/*
 * Forwards a throwable to an InMobileCallback as an error with null data.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class CreateItemErrorHandler(
  private val callback: InMobileCallback<ByteArray>
) : (Throwable?) -> Unit {
  override fun invoke(it: Throwable?) {
    Bio.trace()
    it.bio()
    // A null throwable is logged but never reaches the callback.
    if (it != null) {
      try {
        callback.onComplete(null, it.asInMobileException("6001"))
      } catch (e: Exception) {
        e.bio()
      }
    }
  }
}
