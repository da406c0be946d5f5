package com.belnevio.sse.utilities

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.NameValuePair

/** Counts the calls of each public API, for the metadata of the next payload. */
internal object ApiStats {
    private const val KEYS = "a_apiStatsKeys"

    /** Counts one call of the API named [label], kept under [key]. */
    suspend fun store(key: String, label: String) {
        val storage = MMECore.instance.storage
        val count = storage.getPlainText(key)?.substringAfterLast('|')?.toIntOrNull() ?: 0
        storage.putPlainText(key, "$label|${count + 1}")
        val keys = storage.getPlainText(KEYS)?.split(',')?.filter { it.isNotEmpty() }?.toMutableSet()
            ?: mutableSetOf()
        if (keys.add(key)) storage.putPlainText(KEYS, keys.joinToString(","))
    }

    /** Each API called so far with its number of calls. */
    suspend fun getStoredApiStats(): List<NameValuePair> {
        val storage = MMECore.instance.storage
        val keys = storage.getPlainText(KEYS)?.split(',')?.filter { it.isNotEmpty() } ?: return emptyList()
        return keys.mapNotNull { key ->
            storage.getPlainText(key)?.let { NameValuePair(it.substringBeforeLast('|'), it.substringAfterLast('|')) }
        }
    }
}
