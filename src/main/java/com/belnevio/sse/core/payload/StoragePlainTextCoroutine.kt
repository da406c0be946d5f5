package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the suspend receiver-function type, so instances can be passed as coroutine blocks.
 */
internal class StoragePlainTextCoroutine(
    private val core: IMMECore
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Fixed storage key; a null result is returned unchanged.
        return core.storage.getPlainText("K9M4b(q")
    }
}
