/*
 * Builds a suspending coroutine block that collects emulator data through EmulatorDetection, using
 * the application context held by the MMECore singleton.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.EmulatorData
import com.belnevio.sse.utilities.EmulatorDetection
import kotlinx.coroutines.CoroutineScope

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun one(): Int {
    return 1
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun zero(): Int {
    return 0
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun fortyFive(): Int {
    return 45
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun two(): Int {
    return 2
}

/**
 * Nothing is read when this function is called; the instance lookup and detection happen each time
 * the returned block runs, so they reflect MMECore's state at that moment.
 */
@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
internal fun OpaqueObjectImplEmulatorLambda(): suspend CoroutineScope.() -> EmulatorData = {
    val i = fortyFive()
    val i1 = i * (one() + i) % two()
    EmulatorDetection.getEmulatorData(MMECore.getInstance().appContext)
}
