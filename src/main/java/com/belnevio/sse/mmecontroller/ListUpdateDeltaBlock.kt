/*
 * Fetches a signature-list delta from the server and returns the handled reply as a result map.
 * The caller's mutable selection list is changed in place when execute runs. What is left in it
 * afterwards decides whether the handled payload is returned directly or wrapped in the
 * controller's list response.
 */
package com.belnevio.sse.mmecontroller

import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.CoroutineScope

internal class ListUpdateDeltaBlock(
    private val selectionList: MutableList<String>,
    private val deltaVersion: String,
    private val serverURL: String,
    private val impl: MMEControllerImpl,
    private val requestSelectionList : List<String>
) {

    // Requests a delta update for the signature list only; the remaining selections are answered with a fake list response.
    suspend fun execute(scope: CoroutineScope): Map<String, Any?> {
        // This removes only the first matching entry, does nothing if there is none, and the
        // caller's list sees the change.
        selectionList.remove("MW_SIG")

        val payload = MMECore.getInstance().api.generateDeltaRequestPayload(
            selectionList = listOf("MW_SIG"),
            deltaVersion = deltaVersion
        )

        val response = MMECore.getInstance().network.sendBytes(
            url = serverURL,
            body = payload.resultOrThrow
        ).resultOrThrow

        return impl.handlePayload(response.data).resultOrThrow.let {
            // For example, a list holding only the signature entry is empty by this point, so the
            // wrapped response is built.
            if (selectionList.isNotEmpty()) {
                it
            } else {
                impl.getFakeListRequestResponse(requestSelectionList, it).resultOrThrow
            }
        }
    }

}
