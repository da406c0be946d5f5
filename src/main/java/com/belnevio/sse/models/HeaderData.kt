/*
 * Holds a header's anti-replay and crypto parts, which Gson fills from the JSON keys "antiReplay"
 * and "crypto", and builds equality, hashing and text from both.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class HeaderData (
        @SerializedName("antiReplay") val headerDataAntiReplay: HeaderDataAntiReplay,
        @SerializedName("crypto") val headerDataCrypto: HeaderDataCrypto
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HeaderData) return false

        if (headerDataAntiReplay != other.headerDataAntiReplay) return false

        return headerDataCrypto == other.headerDataCrypto
    }

    override fun hashCode(): Int {
        var result: Int = headerDataAntiReplay.hashCode()
        // Adds the crypto hash to 31 times the anti-replay hash, so objects that equals accepts
        // always get the same hash.
        result = 31 * result + headerDataCrypto.hashCode()
        return result
    }

    override fun toString(): String {
        return "HeaderData(headerDataAntiReplay=$headerDataAntiReplay, headerDataCrypto=$headerDataCrypto)"
    }
}
