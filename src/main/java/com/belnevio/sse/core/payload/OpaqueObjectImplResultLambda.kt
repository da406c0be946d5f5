/*
 * Builds a suspending block that starts the package digest work as an async child of the scope it
 * runs in and stores the resulting Deferred in a shared Ref, so code outside the block can later
 * await the result.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.models.IApplicationObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun one(): Int {
    return 1
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun zero(): Int {
    return 0
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun ninetySeven(): Int {
    return 97
}

@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
private fun two(): Int {
    return 2
}

/**
 * The block returns once async has started the job, and ref.element holds no Deferred until then;
 * being a child of the running scope, the digest is cancelled with that scope.
 */
@Suppress("UNREACHABLE_CODE", "KotlinConstantConditions")
internal fun OpaqueObjectImplResultLambda(
    ref: Ref.ObjectRef<Deferred<InMobileResult<IApplicationObject>>>,
    impl: OpaqueObjectImpl,
): suspend CoroutineScope.() -> Unit = {
    val i = (ninetySeven() + one()) * ninetySeven() % two()
    zero()
    ref.element =
        async(block = OpaqueObjectImplDigestLambda(impl))

    val i2 = ninetySeven()
    val i3 = i2 * (one() + i2) % two()

}
