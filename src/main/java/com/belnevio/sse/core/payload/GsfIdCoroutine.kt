package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import kotlinx.coroutines.CoroutineScope

/**
 * Usable wherever a suspend CoroutineScope.() -> String? block is expected.
 */
internal class GsfIdCoroutine(private val core: IMMECore) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Any null from the Gsf lookup goes straight to the caller.
        return core.ids.get(IDs.Gsf).idFromCacheOrNull()
    }
}
