/*
 * Relays the whole app's foreground and background transitions to Event listeners, invoking one
 * event on start and the other on stop.
 */
package com.belnevio.sse.core.events

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

internal object AppLifecycleEvents : LifecycleObserver {

  private val appStartEvent = Event<Unit>()
  private val appStoppedEvent = Event<Unit>()

  init {
    // Runs once, on first access to this object; transitions before that are not relayed.
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onAppStart() {
    appStartEvent.invoke(Unit)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onAppStopped() {
    appStoppedEvent.invoke(Unit)
  }
}
