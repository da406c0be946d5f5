/*
 * Runs a validation of each distinct policy in parallel on the IO dispatcher, all sharing the same
 * tag and a copy of the names.
 */
package com.belnevio.sse.utilities

import com.belnevio.WhiteboxPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Dispatchers

/**
 * Validates each distinct WhiteboxPolicy concurrently and waits for all of them to finish.
 */
internal class PolicyBatchValidator(
    private val policies: Array<WhiteboxPolicy>,
    private val tag: String,
    private val names: List<String>
) {
    /**
     * Policies that are equal are validated only once. The results come back in order of first
     * occurrence, and awaitAll throws if any validation fails.
     */
    suspend operator fun invoke(scope: CoroutineScope) = policies
        .distinct()
        .map { policy ->
            scope.async(Dispatchers.IO) {
                // Each call gets its own copy of names, so changes made in one validation cannot
                // reach another or the shared list.
                WhiteBoxUtil.validatePolicy(policy, tag, names.toMutableList())
            }
        }
        .awaitAll()
}
