package com.belnevio.sse.core.payload

import android.util.Log
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.datacollection.snapshots.SnapshotRepository
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Collecting the data payload.
 *
 * @property snapshotTypes which types of snapshot to collect.
 */
internal class CollectionPayloadGenerator(
    private val snapshotTypes: List<Snapshots>
) : suspend (CoroutineScope) -> InMobileResult<Map<String, ModelListWrapper<*>>> {

    /**
     * Collect all desired context types.
     *
     * @param coroutineScope scope to perform work on.
     *
     * @return collected context, keyed by payload key.
     */
    override suspend fun invoke(
        coroutineScope: CoroutineScope
    ): InMobileResult<Map<String, ModelListWrapper<*>>> {
        // Timing starts before filtering, so the logged duration covers lookup and the collection
        // of every snapshot.
        val startTime = System.currentTimeMillis()
        val snapshots = SnapshotRepository.getAll()
            .filter {
                // Only snapshots whose type is listed are kept; an empty list yields an empty map.
                snapshotTypes.contains(it.snapshotType)
            }
        // Each snapshot is collected concurrently in the given scope.
        val asyncCall = snapshots.map { snapshot ->
            coroutineScope.async { snapshot.snapshotType to snapshot.collect() }
        }

        // If any collect throws, awaitAll rethrows it here, outside the try below, so it reaches
        // the caller. With duplicate payload keys, the last entry wins.
        val resultList = asyncCall.awaitAll()
            .associate { it.first.payloadKey to it.second }
        val endTime = System.currentTimeMillis()
        return try {
            Bio.log(
                Log.DEBUG,
                TAG,
                "Log collection took: ${endTime - startTime}ms"
            )
            InMobileResult(true, resultList)
        } catch (e: Exception) {
            e.bio()
            InMobileResult.errorResult(
                "ERROR_GENERATING_OBJECT",
                "25293",
                "Failed to generate collection payload"
            )
        }
    }

    companion object {

        private const val TAG = "GEN_LOG"
    }
}
