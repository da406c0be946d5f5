package com.belnevio.sse.core.api

import com.belnevio.sse.core.storage.ISecureStorage
import kotlinx.coroutines.CoroutineScope

/**
 * Stores trimmed arbitrary String data by key
 * @param storage instance of ISecureStorage that will store data
 * @property value String data to store at key after trimming
 */
internal class StoreTrimmedPlainTextAction(
    private val storage: ISecureStorage,
    private val value: String
) : IActionCoroutine {

    /** Trims and stores the value passed to the class by key */
    override suspend fun invoke(scope: CoroutineScope) {
        // Leading and trailing whitespace is removed first, so a blank value is stored as an empty
        // string, under its own fixed key.
        storage.putPlainText("Q@843cU", value.trim())
    }

}
