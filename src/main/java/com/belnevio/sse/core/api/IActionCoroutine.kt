package com.belnevio.sse.core.api

import kotlinx.coroutines.CoroutineScope

/** One step of work run in a coroutine scope. */
internal interface IActionCoroutine {
    suspend operator fun invoke(scope: CoroutineScope)
}
