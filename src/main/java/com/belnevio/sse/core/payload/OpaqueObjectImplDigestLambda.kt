/*
 * Wraps an OpaqueObjectImpl in a suspending coroutine block whose result is that object's package
 * digest result.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.models.IApplicationObject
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
private fun fortySix(): Int {
    return 46
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun two(): Int {
    return 2
}

/**
 * The block is returned unrun; only when a coroutine invokes it is buildPackageDigestResult called
 * on impl, and its InMobileResult is passed back unchanged.
 */
@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
internal fun OpaqueObjectImplDigestLambda(
    impl: OpaqueObjectImpl,
): suspend CoroutineScope.() -> InMobileResult<IApplicationObject> = {
    val i = fortySix()
    if (i * (one() + i) % two() != 0) {
        val i = (fortySix() + one()) * fortySix() % two()
        zero()
    }
    impl.buildPackageDigestResult()
}
