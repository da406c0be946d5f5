/*
 * Writes the value as plain text under a fixed key, storing "null" for null.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.storage.ISecureStorage

internal class PlainTextWriter(
    private val storage: ISecureStorage,
    private val value: String?
) {
    suspend operator fun invoke() {
        storage.putPlainText("L0D4^32", value ?: "null")
    }
}
