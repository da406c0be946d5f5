package com.belnevio

import org.json.JSONObject

/**
 * The SDK's error: [message] names the error, [errorCode] carries the numeric code (method codes
 * are prepended by [prependCode] as it travels outwards) and [description] says what went wrong.
 */
open class InMobileException(
    reference: String,
    code: String,
    message: String
) : Exception(reference) {

    var errorCode: String = code

    val description: String = message

    /** The error as JSON (message, errorCode, description), handed to the host as details. */
    val jsonString: String?
        get() = JSONObject()
            .put("message", message)
            .put("errorCode", errorCode)
            .put("description", description)
            .toString()

    /** Puts a method's code in front of the error code: "7002 1102"; hands back this error. */
    fun prependCode(code: String): InMobileException {
        errorCode = "$code $errorCode"
        return this
    }
}
