/*
 * Holds one shared event whose listeners each receive the invoked Context.
 */
package com.belnevio.sse.core.events

import android.content.Context

object SdkLifecycleEvents {

  val onAppContextSet: Event<Context> = Event()
}
