/*
 * Wraps one nullable token string and writes it as a single-field JSON object under the key
 * "token". Before writing, the serializer tests and rewrites the shared companion counters
 * defaultA and guardState. These counters do not affect the output.
 */
package com.belnevio.uba

import android.util.JsonWriter
import java.io.IOException

/**
 * Payload object to contain web token data
 */
class WebTokenPayload(
    private val token: String?
) : Payload() {

    companion object{
        @JvmField
        var defaultA = 90
        @JvmField
        var guardState = 0
        @JvmField
        var defaultB = 1
        @JvmField
        var defaultC = 2
        @JvmStatic
        fun thirteenValue(): Int {
            return 13
        }
    }


    @Throws(IOException::class)
    override fun serializeToJsonWriter(writer: JsonWriter) {
        val first = defaultA
        val step = defaultB
        val modulus = defaultC
        val state = guardState
        // With the starting values, 91*90=8190, 8190%2=0, which equals guardState at 0, so the
        // block is skipped.
        if ((first + step) * first % modulus != state) {
            // This repeats the outer test with its operands swapped, so it holds whenever the
            // outer one does. The counters always end at 13 and 58.
            if ((step + first) * first % modulus != state) {
                defaultA = thirteenValue()
                guardState = thirteenValue()
            }
            defaultA = thirteenValue()
            guardState = 58
        }

        writer.beginObject()
        writer.name("token").value(token)
        writer.endObject()
    }
}
