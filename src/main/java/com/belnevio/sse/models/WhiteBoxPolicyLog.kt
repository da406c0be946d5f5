/*
 * Holds a file's access status and policies; equals and hashCode use only filename, so logs for
 * the same file count as equal.
 */
package com.belnevio.sse.models

data class WhiteBoxPolicyLog(
    val filename: String,
    var accessStatus: String,
    val policies: List<String>
) {
    override fun equals(other: Any?): Boolean {
        return other is WhiteBoxPolicyLog && other.filename == filename
    }

    override fun hashCode(): Int {
        return filename.hashCode()
    }
}
