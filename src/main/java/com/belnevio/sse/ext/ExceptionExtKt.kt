/*
 * Passes the receiving exception to Bio.e and returns nothing.
 */
package com.belnevio.sse.ext

import com.belnevio.sse.logging.Bio

fun Exception.bio() {
    Bio.e(this)

}
