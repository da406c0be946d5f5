/*
 * Collects AndroidMessageDigest records in one packages list, which is empty when built without
 * arguments; the companion holds static mutable ints and functions returning fixed constants, both
 * exposed to Java.
 */
package com.belnevio.sse.models

data class AndroidMessageDigestContainer(
    val packages: List<AndroidMessageDigest> = listOf()
){
    companion object {
        @JvmField
        var factorA = 1
        @JvmField
        var factorB = 31
        @JvmField
        var stateMarker = 0
        @JvmField
        var moduloDivisor = 2

        @JvmStatic
        fun twoValue(): Int {
            return 2
        }

        @JvmStatic
        fun fiftyThreeValue(): Int {
            return 53
        }

        @JvmStatic
        fun unitValue(): Int {
            return 1
        }

    }

}
