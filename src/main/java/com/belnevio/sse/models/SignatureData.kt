/*
 * Carries a signature record: a type string, a version string and a list of raw Gson JSON elements
 * left unparsed.
 */
package com.belnevio.sse.models

import com.google.gson.JsonElement

data class SignatureData(

    var type: String,
    var version: String,
    var entry: List<JsonElement>
){
    /**
     * JvmField and JvmStatic expose these to Java as static members, and the mutable fields are
     * shared by every instance.
     */
    companion object {
        @JvmField
        var guardModulus = 2
        @JvmField
        var guardStep = 1
        @JvmField
        var guardState = 0
        @JvmField
        var guardCounter = 66
        @JvmStatic
        fun getTwo(): Int {
            return 2
        }
        @JvmStatic
        fun getOne(): Int {
            return 1
        }
        @JvmStatic
        fun getZero(): Int {
            return 0
        }

        @JvmStatic
        fun getGuardSeed() : Int {
            return 39
        }
    }

}
