/*
 * Wraps one type string, declared var so it can be reassigned after construction.
 */
package com.belnevio.sse.models

data class ErrorData(
    var type: String,
)
