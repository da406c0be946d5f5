/*
 * Bundles a content type, a confirmation payload and a nullable priority; Java-serializable.
 */
package com.belnevio.sse.models

import java.io.Serializable

data class CustomerMessageData(
    val contentType: String,
    val data: ConfirmationData,
    val priority: String?
) : Serializable
