/*
 * Wraps the mock-location detection on the core's app context in a check object.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.ext.detectMockLocation

internal class MockLocationCheck(private val core: IMMECore) {
    fun detect(): Boolean { return core.appContext.detectMockLocation() }
}
