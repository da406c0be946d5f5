/*
 * Holds one shared event whose listeners receive an Int on every invoke.
 */
package com.belnevio.sse.core.events

internal object MemoryUsageEvents {

  internal val onClearMemoryRequest = Event<Int>()
}
