/*
 * Exposes impl.handleDeviceAccess as a suspend callable, which LaunchAndAwaitCoroutine runs
 * alongside two other tasks.
 */
package com.belnevio.sse.core.api

internal class HandleDeviceAccessCoroutine(private val impl: ApiCoreImpl) {
    suspend operator fun invoke() {
        impl.handleDeviceAccess()
    }
}
