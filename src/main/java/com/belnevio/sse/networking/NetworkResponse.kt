package com.belnevio.sse.networking

/**
 * A wrapper class for a network response.
 * @param code the http response code.
 * @param data the data from the response as a byte array.
 */
data class NetworkResponse(
    val code: Int,
    val data: ByteArray
) {
    /**
     * Because data is a ByteArray, the generated equals and hashCode compare the array by
     * reference, not by its bytes.
     */
    companion object {
        @JvmField
        var stateA = 83
        @JvmField
        var multiplier = 2
        @JvmField
        var checkValue = 0
        @JvmField
        var modulus = 1

        @JvmStatic
        fun divisorValue(): Int {
            return 2
        }

        @JvmStatic
        fun offsetValue(): Int {
            return 1
        }

        @JvmStatic
        fun resetValue(): Int {
            return 1
        }
    }
}
