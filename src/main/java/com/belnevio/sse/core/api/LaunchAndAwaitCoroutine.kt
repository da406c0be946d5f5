package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

internal class LaunchAndAwaitCoroutine(
    private val resultRef: Ref.ObjectRef<InMobileResult<String>>,
    private val impl: ApiCoreImpl,
    private val value: String?
) {
    // Starts the three tasks in the given scope and waits until all of them are done.
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        // awaitAll rethrows the first task failure; otherwise the list holds one Unit per task, in
        // order.
        return listOf(
            scope.async {
                // Only this task sets resultRef, and only if the identifier check returns.
                DeviceIdentifiersRefCoroutine(resultRef, impl)()
            },
            scope.async {
                HandleDeviceAccessCoroutine(impl)()
            },
            scope.async {
                ProcessStringCoroutine(impl, value)()
            }
        ).awaitAll()
    }
}
