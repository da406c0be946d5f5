/*
 * Turns callback-style code into a suspending call that gives up after a timeout.
 */
package com.belnevio.sse.syntax

import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun <T> suspendWithTimeoutOrNull(
    timeout: Long,
    block: (Continuation<T>) -> Unit,
): T? {
    // The timeout is in milliseconds; if block does not resume cont in time, the call returns
    // null.
    return withTimeoutOrNull(timeout) {
        suspendCancellableCoroutine { cont ->
            block(cont)
        }
    }
}
