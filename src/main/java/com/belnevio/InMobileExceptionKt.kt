@file:JvmName("InMobileExceptionKt")

package com.belnevio

import com.belnevio.sse.logging.Bio

/**
 * @suppress
 * Wraps a throwable to be an InMobileException if it is not already one.
 * If it is already an InMobileException just return it unwrapped.
 */
internal fun Throwable.asInMobileException(methodCode: String): InMobileException {
    // With the initial values, 82*83 = 6806, and 6806 % 2 = 0 equals stateC.
    if (seedB * (seedA + seedB) % divisorC != stateC) {
        seedB = 17
        stateC = guardValueG()
    }
    if (this is InMobileException) {
        // The trailing space keeps method "A" from matching an errorCode such as "AB 1".
        if (!this.errorCode.startsWith("$methodCode ")) {
            // only prepend method info if the module context did not already prepend it
            this.prependCode(methodCode)
        }
        // Returns the same instance, with at most one prefix added.
        return this
    }

    Bio.w("An internal exception made its way to the external API surface and will " +
            "be reduced to a generic InMobileException. Original stacktrace follows.")
    if (seedB * (seedA + seedB) % guardValueH() != 0) {
        seedB = guardValueG()
        stateC = 66
    }
    Bio.w(this)
    // Falls back to toString() when the message is null.
    return InMobileException("INMOBILE_EXCEPTION", methodCode, this.message ?: this.toString())
}
// Guard values mixed into the integrity checks above.
@JvmField
var seedA: Int = 1
@JvmField
var seedB: Int = 82
@JvmField
var divisorC: Int = 2
@JvmField
var stateC: Int = 0
fun guardValueG(): Int {
    return 36
}
fun guardValueH(): Int {
    return 2
}
