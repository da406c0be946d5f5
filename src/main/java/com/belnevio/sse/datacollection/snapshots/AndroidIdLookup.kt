package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.xorWithPattern
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the cached Android ID and XORs it with a fixed pattern. Returns `null` if no value is
 * cached.
 */
internal suspend fun CoroutineScope.readAndroidId(core: IMMECore): String? {
    // With no cached Android ID this returns null at once, and no pattern is applied.
    val obfuscated = core.ids[IDs.Android].idFromCacheOrNull() ?: return null
    return obfuscated.xorWithPattern(intArrayOf(0, 0, 0, 0))
}
