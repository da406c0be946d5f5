/*
 * Caches a value that is cleared after a timeout or on a clear-memory request; each set schedules
 * a clear on a timer shared by all instances.
 */
package com.belnevio.sse.datastructures

import com.belnevio.sse.core.events.MemoryUsageEvents
import com.belnevio.sse.logging.Bio
import java.util.Timer
import java.util.TimerTask

/**
 * Variation of [TimeoutCache] that registers with [MemoryUsageEvents] to allow clearing the cached
 * value.
 */
internal class TimeoutAutoClearCache<T>(timeout: Long, cachedVal: T? = null) : TimeoutCache<T>(
    timeout,
    cachedVal
) {
    private var timerTask: TimerTask? = null


    /**
     * Kept in a field so one fixed reference is registered; it is declared before init, or null
     * would be registered.
     */
    private val clearMemFunc: (Int) -> Unit = { clearMemRequest(this, it) }

    init {
        MemoryUsageEvents.onClearMemoryRequest += clearMemFunc
    }

    @Synchronized
    override fun getCachedValue(): T? {
        return super.getCachedValue()
    }

    /**
     * Synchronized because the timer thread also clears the value under the same lock.
     */
    @Synchronized
    override fun setCachedValue(value: T?) {
        timerTask?.cancel()
        val timeout = this.timeout
        val task = object : TimerTask() {
            override fun run() {
                synchronized(this@TimeoutAutoClearCache) {
                    // Calls the parent setter so clearing does not schedule yet another task.
                    super@TimeoutAutoClearCache.setCachedValue(null)
                }
            }
        }
        // Timer delays are in milliseconds; the next set cancels this task, so only the newest
        // value's timer clears it.
        clearTimer.schedule(
            task, timeout
        )
        timerTask = task
        super.setCachedValue(value)
    }

    companion object {
        private val clearTimer = Timer()

        private fun clearMemRequest(self: TimeoutAutoClearCache<*>, level: Int) {
            Bio.d("TimeoutAutoClearCache clearMemRequest level: $level")
            self.timerTask?.cancel()
            self.timerTask = null
            self.setCachedValue(null)
        }
    }
}
