package com.belnevio.sse.core.ids

import kotlinx.coroutines.runBlocking

object AdvertisingIdImpl : IDeviceId {

    override val storageKey: String = "a_advertId"

    // Reads the stored advertising id synchronously; null when it is missing or cannot be read.
    private fun loadAdvertId(): String? = runBlocking(block = StoredAdvertIdReader())

    /**
     * Both non-null accessors throw NullPointerException when nothing is stored; every accessor
     * reads storage, with no separate cache.
     */
    override fun idFromCache(): String = loadAdvertId()!!
    override fun idOrNull(): String? = loadAdvertId()
    override fun idFromCacheOrNull(): String? = loadAdvertId()
    override fun id(): String = loadAdvertId()!!

}
