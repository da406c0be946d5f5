package com.belnevio.sse.core.api

import com.belnevio.sse.core.storage.ISecureStorage
import kotlinx.coroutines.CoroutineScope

/**
 * Stores arbitrary String data by key
 * @param storage instance of ISecureStorage that will store data
 * @property value String data to store at key
 */
internal class StorePlainTextAction(
    private val storage: ISecureStorage,
    private val value: String
) : IActionCoroutine {

    /** Stores the value passed to the class by key */
    override suspend fun invoke(scope: CoroutineScope) {
        // The key is fixed, so each call replaces any earlier value; the value is stored exactly
        // as given.
        storage.putPlainText("K9M4b(q", value)
    }

}
