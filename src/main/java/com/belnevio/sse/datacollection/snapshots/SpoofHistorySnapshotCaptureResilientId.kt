/*
 * Returns the Resilient identifier from the ids cache as is, with no hashing.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.resilientId(core: IMMECore): String? {
    val idKey = IDs.Resilient
    return core.ids[idKey].idFromCache()
}
