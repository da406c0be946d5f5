/*
 * Maps Booleans to and from the strings TRUE and FALSE; anything except exactly TRUE parses as
 * false.
 */
package com.belnevio.sse.ext

fun Boolean.Companion.parseInBoolean(value: String): Boolean {
    val native = value == "TRUE"

    return native
}

fun Boolean.toInBoolean(): String {
    val native = if (this) {
        "TRUE"
    } else {
        "FALSE"
    }
    return native
}
