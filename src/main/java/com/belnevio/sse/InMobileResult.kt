/*
 * Holds an operation outcome as a success flag, an optional value and an optional exception. Both
 * getters return the value when the flag is set. Otherwise they throw the stored exception,
 * falling back to IllegalArgumentException when none is stored.
 */
package com.belnevio.sse

import com.belnevio.InMobileException

data class InMobileResult<out T>(
    val isSuccess: Boolean = false,
    val result: T? = null,
    val error: InMobileException? = null,
) {

    /**
     * Unlike getResultOrThrow, a success with a null result returns null rather than throwing.
     */
    fun getOptionalOrThrow(): T? {
        return if (this.isSuccess) {
            this.result
        } else {
            throw error ?: throw IllegalArgumentException("Required value was null.")
        }
    }

    fun getResultOrThrow(): T {
        return if (this.isSuccess) {
            this.result ?: throw IllegalArgumentException("Required value was null.")
        } else {
            throw error ?: throw IllegalArgumentException("Required value was null.")
        }
    }

    companion object {

        /**
         * Always yields a failed result with no value and a new exception built from the three
         * strings.
         */
        internal fun <T> errorResult(message: String, code: String, cause: String): InMobileResult<T> = InMobileResult(
            false,
            null,
            InMobileException(message, code, cause)
        )
        @JvmStatic fun eightyTwo(): Int = 82
        @JvmStatic fun zeroValue(): Int = 0
        @JvmStatic fun oneValue(): Int = 1
        @JvmStatic fun twoValue(): Int = 2
        @JvmStatic fun sixtyValue(): Int = 60
        var modulus = 2
        var firstFlag = 1
        var counter = 0
        var seed = 53
        var factorA = 1
        var factorB = 72
        var companionModulus = 2
        var companionCounter = 0
    }

}
