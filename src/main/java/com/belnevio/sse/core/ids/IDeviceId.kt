package com.belnevio.sse.core.ids

/** One device identifier: computed by [id], kept under [storageKey]. */
interface IDeviceId {
    val storageKey: String

    /** Reads the identifier afresh. */
    fun id(): String

    /** Like [id], null when it can't be read. */
    fun idOrNull(): String?

    /** The identifier read before, else read now. */
    fun idFromCache(): String

    /** Like [idFromCache], null when it can't be read. */
    fun idFromCacheOrNull(): String?
}
