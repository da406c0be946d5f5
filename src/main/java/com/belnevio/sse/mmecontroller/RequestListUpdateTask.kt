/*
 * Starts up to two background requests in the caller's coroutine scope and adds them to the shared
 * task list. It then awaits every task in that list in order and merges their maps into one
 * result. The selection task runs only when the malware-delta flag is set, and the
 * request-selection task only when its list is non-empty.
 */
package com.belnevio.sse.mmecontroller

import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

@Suppress("EXPERIMENTAL_API_USAGE")
internal class RequestListUpdateTask(private val malwareDelta: Ref.BooleanRef,
                            private val tasks: MutableList<Deferred<Map<String, Any>>>,
                            private val selectionList: List<String>,
                            private val deltaVersion: String,
                            private val serverURL: String,
                            private val controller: MMEControllerImpl,
                            private val requestSelectionList: List<String>) {
    suspend operator fun CoroutineScope.invoke(): InMobileResult<Map<String, Any>> {
        // The flag is read through a shared Ref, so its value at the moment of the call decides
        // whether the selection task starts.
        if (malwareDelta.element)
            tasks += async {
                selectionTask(selectionList,
                    deltaVersion,
                    serverURL,
                    controller,
                    requestSelectionList
                )
            }

        if (requestSelectionList.isNotEmpty())
            tasks += async {
                requestSelectionTask(
                    requestSelectionList,
                    serverURL,
                    controller
                )
            }

        return try {
            val resultsList = mutableMapOf<String, Any>()

            //access the result of each request
            tasks.forEach {
                // Suspends until this task finishes and rethrows its exception, if it failed.
                val result = it.await()

                // A later map overwrites earlier entries with the same key. For example, if both
                // tasks started here return key "x", the request-selection value wins because it
                // was added second.
                resultsList.putAll(result)
            }

            InMobileResult(true, resultsList)
        } catch (e: InMobileException) {
            // Only an InMobileException becomes a failed result; any other exception from a task
            // propagates to the caller.
            InMobileResult(error = e)
        }
    }
}
