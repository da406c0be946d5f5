package com.belnevio.sse.core.events

/**
 * A simple class to create event listener setups.
 */
class Event<T> {
  private val listeners: MutableList<(T) -> Unit> = ArrayList()

  operator fun plusAssign(listener: (T) -> Unit) {
    listeners += listener
  }

  operator fun minusAssign(listener: (T) -> Unit) {
    listeners -= listener
  }

  operator fun invoke(value: T) {
    // Runs listeners in add order; changing the list from inside a listener throws
    // ConcurrentModificationException.
    for (listener in listeners) listener(value)
  }
}
