package com.belnevio.sse.core.api

internal class ProcessStringCoroutine(private val impl: ApiCoreImpl, private val value: String?) {
    /**
     * Suspends until saveAdvertisingId finishes; any exception reaches the calling task.
     */
    suspend operator fun invoke() {
        impl.saveAdvertisingId(value)
    }
}
