/*
 * Stores a set of identifiers by running store tasks in two parallel waves on the caller's scope,
 * then reports success. Each task gets the same impl, boxes and core.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class FetchAllParallelCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore
) {
    /**
     * Tasks are launched as async children of the given scope, so their lifetime follows that
     * scope.
     */
    suspend fun run(
        scope: CoroutineScope
    ): InMobileResult<String> {
        // First batch of store tasks runs in parallel; the second batch starts once all of them finish.
        listOf(
            scope.async { with(StoreP2PAddressFromOsCoroutine(impl, boxes, core)) { invoke() } },
            scope.async { with(StoreP2PAddressFromIpCmdCoroutine(impl, boxes, core)) { invoke() } },
            scope.async { with(StoreP2PAddressFromNetInterfaceCoroutine(impl, boxes, core)) { invoke() } },
            scope.async { StoreP2pIdCoroutine(impl, boxes, core).run() },
            scope.async { StoreDrmHashCoroutine(core, boxes).run() },
        ).awaitAll()

        // awaitAll rethrows the first task failure, so an exception in either wave ends run before
        // the result is built.
        listOf(
            scope.async { StoreHardwareIdCoroutine(impl, boxes, core).run() },
            scope.async {
                // Reads the Anomaly id from core, then hands it to storeIdIfNeeded together with
                // boxes.
                val id = core.ids.get(IDs.Anomaly)
                impl.storeIdIfNeeded(boxes, id)
            }
        ).awaitAll()

        // The result is always true; no task's return value is checked.
        return InMobileResult(true)
    }
}
