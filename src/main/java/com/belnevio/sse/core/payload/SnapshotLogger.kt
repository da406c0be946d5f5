package com.belnevio.sse.core.payload

import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.logging.Bio
import kotlinx.coroutines.CoroutineScope

internal class SnapshotLogger(
    private val snapshot: ISnapshot
) {

    suspend fun CoroutineScope.capture(): Pair<Snapshots, IDataModel> {
        val startTime = System.currentTimeMillis()

        // A failed capture is logged and replaced by an empty model list, so the caller still
        // receives a pair.
        val logResult: IDataModel = try {
            snapshot.capture()
        } catch (err: Exception) {
            Bio.e("${snapshot.snapshotType.name} capture failed: $err")
            ModelListWrapper<Any>(emptyList())
        }

        val responsePair = Pair(
            snapshot.snapshotType,
            logResult
        )

        val endTime = System.currentTimeMillis()
        // Timing covers failed captures too, including their error logging.
        Bio.log(3, "GEN_LOG", "Log ${responsePair.first.name} took: ${endTime - startTime}ms")

        return responsePair
    }
}
