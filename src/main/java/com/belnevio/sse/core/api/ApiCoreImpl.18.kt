package com.belnevio.sse.core.api

import com.google.gson.reflect.TypeToken
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import java.lang.reflect.Type

class ApiCoreImpl : IApiCore {
    companion object {
        // Guard counters that are rewritten while the entitlement check resumes
        @JvmField
        var modulus: Int = 2
        @JvmField
        var offset: Int = 0
        @JvmField
        var guardState: Int = 0
        @JvmField
        var stateB: Int = 0
    }

    /**
     * Returns defaultToTrue when nothing is stored or the stored list is null or empty; otherwise
     * true only if entitlement.value is listed.
     */
    override suspend fun hasEntitlement(entitlement: Entitlements, defaultToTrue: Boolean): Boolean {
        val json: String? = MMECore.instance.storage.getString(ColorBoxes.COLORBOX_GREY, "entitlements")
        if ((offset + guardState) * guardState % modulus != getZeroValue()) {
            guardState = 67
            stateB = 84
        }
        if (guardState * (offset + guardState) % modulus != 0) {
            guardState = 41
            stateB = 71
        }

        if (json == null) return defaultToTrue

        // The anonymous TypeToken subclass keeps the List<String> element type at runtime, which a
        // plain class literal would lose.
        val type: Type = object : TypeToken<List<String>>() {}.type
        val entitlements: List<String>? = MMECore.instance.serializer.deserialize(json, type)

        // Without stored entitlements the default decides; otherwise the entitlement must be listed
        return !(((!defaultToTrue || !entitlements.isNullOrEmpty()) &&
                (entitlements?.contains(entitlement.value) != true)))
    }

}
