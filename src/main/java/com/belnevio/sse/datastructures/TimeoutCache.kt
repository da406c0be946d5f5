/*
 * Holds one value that reads as null once timeoutMillis has passed since its last set, and is
 * emptied whenever MemoryUsageEvents raises a clear-memory request.
 */
package com.belnevio.sse.datastructures

import com.belnevio.sse.core.events.MemoryUsageEvents
import com.belnevio.sse.logging.Bio

open class TimeoutCache<T>(private val timeoutMillis: Long, cachedVal: T? = null) {

    private var staleTime: Long = 0

    private val clearMemFunc: (Int) -> Unit = { level -> clearMemRequest(this, level) }

    private var cachedValue: T? = null

    init {
        MemoryUsageEvents.onClearMemoryRequest += clearMemFunc
        cachedValue = cachedVal
    }

    protected val timeout: Long
        get() = timeoutMillis

    /**
     * Get a value if it is not stale, null otherwise
     */
    open fun getCachedValue(): T? {
        // Staleness is checked only on read, and an expired value is dropped here.
        if (System.currentTimeMillis() > staleTime) cachedValue = null
        return cachedValue
    }

    /**
     * Set a new cached value
     */
    open fun setCachedValue(value: T?) {
        // Every set restarts the window: set at 1000 ms with a 500 ms timeout, reads return the
        // value through 1500.
        staleTime = System.currentTimeMillis() + timeoutMillis
        cachedValue = value
    }

    companion object {
        private fun clearMemRequest(self: TimeoutCache<*>, level: Int) {
            Bio.d("TimeoutCache clearMemRequest level: $level")
            // Goes through setCachedValue, so a subclass override also handles the clear.
            self.setCachedValue(null)
        }
    }
}
