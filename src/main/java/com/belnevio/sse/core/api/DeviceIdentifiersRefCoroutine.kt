/*
 * Stores impl's device identifier result in the given reference, which the caller reads once
 * invoke returns.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import kotlin.jvm.internal.Ref

internal class DeviceIdentifiersRefCoroutine(
    private val ref: Ref.ObjectRef<InMobileResult<String>>,
    private val impl: ApiCoreImpl
) {
    suspend operator fun invoke() {
        ref.element = impl.handleDeviceIdentifiers()
    }
}
