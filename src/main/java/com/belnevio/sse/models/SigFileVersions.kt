package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/** The newest signature file versions the server holds. */
data class SigFileVersions(
    @SerializedName("latest_root_version")
    val latestRootVersion: String,
    @SerializedName("latest_malware_version")
    val latestMalwareVersion: String,
    @SerializedName("latest_log_config_version")
    val latestLogConfigVersion: String
)
