package com.belnevio

/** Result of a root detection run. */
data class RootLog(
    val sdkVersion: String?,
    val rootVersion: String?,
    val sigFileVersion: String?
) {
    var rootStatus: String? = null
    var rootReasonCode: String? = null
    var rootList: List<String> = emptyList()
}
