/*
 * Checks a whitebox item's name and content, then has the MME core create the item under the given
 * policies and returns that result; a blank name or empty content throws InvalidParameterException
 * first.
 */
package com.belnevio

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.whiteBoxCreateItemCoroutine(
  name: String?,
  content: ByteArray?,
  policies: Array<out WhiteboxPolicy>
): InMobileResult<String> {
  when {
    // A name of only whitespace, such as "  ", is rejected the same as null.
    name.isNullOrBlank() -> {
      Bio.trace()
      throw InvalidParameterException("MISSING_PARAMETER : NAME", "1343", "Name is null or empty")
    }
    content == null || content.isEmpty() -> {
      Bio.trace()
      throw InvalidParameterException("MISSING_PARAMETER : DATA", "1344", "Data is null or empty")
    }
    else -> {
      Bio.trace()
      // The spread builds a new array of the same policies, and name and content are smart-cast to
      // non-null here.
      return MMECore.instance.mme.whiteBoxCreateItem(name, content, arrayOf(*policies)).apply {
        // A failure while recording stats is logged; the result is still returned
        try {
          ApiStats.store("MME:whiteBoxCreateItem:", "MME:whiteBoxCreateItem:")
        } catch (e: Exception) {
          e.bio()
        }
      }
    }
  }
}
