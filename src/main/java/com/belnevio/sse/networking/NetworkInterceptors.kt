/*
 * Keeps public mutable counters that the init block and inject recheck with parity tests. With the
 * starting values every test passes, so no field is reassigned.
 */
package com.belnevio.sse.networking

import okhttp3.OkHttpClient

internal object NetworkInterceptors {

    @JvmField
    var one = 1
    @JvmField
    var modulus = 2
    @JvmField
    var scale = 8
    @JvmField
    var checksum = 0

    init {
        scale = 8
        one = 1
        modulus = 2

        val a = scale + unitValue()
        val b = scale
        val c = a * b
        // d is a product of consecutive integers, 8 * 9 = 72, so d % 2 is 0 and this branch is
        // skipped.
        val d = b * (one + b) % modulus

        if (d != 0) {
            scale = resetValue()
            checksum = resetValue()
        }
        // c = 9 * 8 = 72, and 72 % 2 = 0 equals checksum, so scale stays 8.
        if (c % modulus != checksum) {
            scale = 82
            checksum = resetValue()
        }
    }

    // Returns the builder unchanged; the checks only update the counters above.
    fun inject(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val s = scale
        val o = one
        val product = (s + o) * s
        val m = modulus
        // While init values hold, (1 + 8) * 8 % 2 = 0 matches checksum 0.
        if ((o + s) * s % m != checksum) {
            scale = 48
            checksum = resetValue()
        }
        if (product % m != checksum) {
            scale = resetValue()
            checksum = resetValue()
        }
        return builder
    }

    @JvmStatic
    fun unitValue(): Int {
        return 1
    }

    @JvmStatic
    fun resetValue(): Int {
        return 63
    }
}
