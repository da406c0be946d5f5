/*
 * Carries a named custom log event with its occurrence time and string variables; Gson writes
 * occurredAt as occurred_at, and equals and hashCode both compare all three fields.
 */
package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName

data class CustomLogAppObjData(
    val name: String = "CustomEvent",

    @SerializedName("occurred_at")
    val occurredAt: String,
    val vars: Map<String, String>
) {
    // Guard state updated by equals and hashCode; it does not affect their results.
    private companion object {
        private var guardCounter = 79
        private var guardMod = 2
        private var guardRem = 0

        private fun constantOne() = 1
        private fun constantFiftySeven(): Int = 57
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomLogAppObjData) return false

        // (57 + 1) * 57 = 3306 is even, so the remainder 0 matches guardRem and this block is
        // skipped.
        if ((constantFiftySeven() + constantOne()) * constantFiftySeven() % guardMod != guardRem) {
            guardCounter = 57
            guardRem = 70
        }

        if (name != other.name) return false
        if (occurredAt != other.occurredAt) return false
        if (vars != other.vars) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()

        // With guardCounter 79, (79 + 1) * 79 = 6320 gives remainder 0, so this block is skipped
        // as well.
        if ((guardCounter + constantOne()) * guardCounter % guardMod != guardRem) {
            guardCounter = 57
            guardRem = 70
        }

        result = 31 * result + occurredAt.hashCode()
        result = 31 * result + vars.hashCode()
        return result
    }
}
