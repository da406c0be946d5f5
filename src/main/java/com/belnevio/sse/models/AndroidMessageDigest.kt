/*
 * Models one package record with a nullable name, a nullable version code and its digest strings;
 * the list defaults to empty when a Kotlin caller leaves it out.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class AndroidMessageDigest (
    val name: String? = null,
    @SerializedName("version_code")
    val versionCode: String? = null,
    val digests: List<String> = listOf()
){
    companion object {
        @JvmField
        var moduloDivisor = 2
        @JvmField
        var stateMarker = 0
        @JvmField
        var counterA = 1
        @JvmField
        var counterB = 22
        @JvmStatic
        fun unitValue(): Int {
            return 1
        }

        @JvmStatic
        fun seventyValue(): Int {
            return 70
        }

        @JvmStatic
        fun zeroValue(): Int {
            return 0
        }

        @JvmStatic
        fun twoValue(): Int {
            return 2
        }

    }

}
