/*
 * Runs a full list update: it builds a list request for every requested selection, posts it as raw
 * bytes and returns the controller's list response built from the handled reply.
 */
package com.belnevio.sse.mmecontroller

import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.CoroutineScope

internal class ListUpdateFullBlock(
    private val requestSelectionList: List<String>,
    private val serverURL: String,
    private val impl: MMEControllerImpl
    ) {

    suspend fun execute(scope: CoroutineScope): Map<String, Any?> {
        // Requests the full lists, then builds the list response from the handled payload.
        val payload = MMECore.getInstance().api.generateListRequestPayload(
            selectionList = requestSelectionList,
            callbackID = null
        )

        // Each resultOrThrow here makes a failed payload build or send throw out of execute
        // instead of being returned.
        val response = MMECore.getInstance().network.sendBytes(
            url = serverURL,
            body = payload.resultOrThrow
        ).resultOrThrow

        return impl.handlePayload(response.data).resultOrThrow.let { result ->
            impl.getFakeListRequestResponse(requestSelectionList, result)
                .resultOrThrow
        }

    }
}
