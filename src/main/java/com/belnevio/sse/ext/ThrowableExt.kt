/*
 * Logs a non-null throwable through Bio.e and ignores null.
 */
package com.belnevio.sse.ext

import com.belnevio.sse.logging.Bio

internal fun Throwable?.bio() {
    this?.let {
        Bio.e(this)
    }
}
