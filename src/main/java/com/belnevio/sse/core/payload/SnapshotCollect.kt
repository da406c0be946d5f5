package com.belnevio.sse.core.payload

import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import kotlinx.coroutines.coroutineScope

/**
 * Captures the snapshot through [SnapshotLogger] (timed, and empty when the capture fails) and
 * hands back its models as a list; a single model becomes a list of one.
 */
internal suspend fun ISnapshot.collect(): ModelListWrapper<*> {
    val model = coroutineScope { with(SnapshotLogger(this@collect)) { capture() } }.second
    return model as? ModelListWrapper<*> ?: ModelListWrapper(listOf(model))
}
