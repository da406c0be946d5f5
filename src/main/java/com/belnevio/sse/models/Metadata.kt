/*
 * Holds device and SDK metadata in mutable properties that Gson writes to and reads from JSON,
 * each under the key named by its SerializedName annotation. Constructor arguments only set the
 * starting values, and the class is open so subclasses can add fields to the same payload.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * All arguments have defaults: emulator_score is 0, sdk_version is a fixed non-null string,
 * inauthenticate_sdk_version is a nullable string, and the rest are null.
 */
open class Metadata(build_protection: String? = null,
               emulator_score: Int = 0,
               emulator_name: String? = null,
               sdk_version: String = "Android-MME-10.4.1",
               inauthenticate_sdk_version: String? = "Android-INAUTHENTICATE-2.1.0",
               pid: Array<NameValuePair>? = null,
               device_info: Array<NameValuePair>? = null,
               transactionId: String? = null,
               instructionSetImpact: DisabledLogs? = null,
               localLogConfig: List<String>? = null,
               apiStats: List<NameValuePair>? = null) {

    @SerializedName("build_protection")
    var build_protection: String? = build_protection
    @SerializedName("emulator_score")
    var emulator_score: Int = emulator_score
    @SerializedName("emulator_name")
    var emulator_name: String? = emulator_name
    @SerializedName("sdk_version")
    var sdk_version: String = sdk_version
    @SerializedName("inauthenticate_sdk_version")
    var inauthenticate_sdk_version: String? = inauthenticate_sdk_version
    @SerializedName("pid")
    var pid: Array<NameValuePair>? = pid
    @SerializedName("device_info")
    var device_info: Array<NameValuePair>? = device_info
    /**
     * From here on, camel-case properties are written under snake_case keys, so renaming a
     * property in Kotlin leaves its JSON key unchanged.
     */
    @SerializedName("transaction_id")
    var transactionId: String? = transactionId
    @SerializedName("instruction_set_impact")
    var instructionSetImpact: DisabledLogs? = instructionSetImpact
    @SerializedName("local_log_config")
    var localLogConfig: List<String>? = localLogConfig
    @SerializedName("api_stats")
    var apiStats: List<NameValuePair>? = apiStats
}
