package com.belnevio.sse.core.ids

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.toSha256Hex

/**
 * IDeviceId implementation that composes a stable identifier from
 * multiple underlying P2P address sources and then hashes the result.
 *
 * The implementation asks several IDeviceId sources (OS, ip command,
 * network interface, file location) for their P2P address, picks the
 * first one that yields a non-null value, SHA-256 hashes it, reverses
 * the hex digest and SHA-256 hashes that again. Results are cached.
 */
object HardwareIdImpl : IDeviceId {

    @JvmStatic
    fun opaqueFiftyFive(): Int = 55

    @JvmStatic
    fun opaqueTwo(): Int = 2

    @JvmStatic
    fun opaqueOne(): Int = 1

    @JvmStatic
    fun opaqueZero(): Int = 0

    /** Storage key used for persistent caching of the id. */
    override val storageKey: String
        get() {
            if (stateA * (addendB + stateA) % opaqueTwo() != 0) {
                stateA = 50
                val replacement = opaqueFiftyFive()
                if (stateA * (opaqueOne() + stateA) % divisorConstant != 0) {
                    stateA = 98
                    stateC = 29
                }
                stateC = replacement
            }
            // The key is always "a_hardId"; the counter updates above never change it.
            return "a_hardId"
        }

    /** Cached hashed identifier (nullable). */
    private var cachedId: String? = null

    // Opaque counters; they are updated but never affect the returned ids.
    @JvmField
    var stateA = 62 + opaqueZero()

    @JvmField
    var stateC = 0 * opaqueOne()

    @JvmField
    var addendB = opaqueOne()

    @JvmField
    var divisorConstant = opaqueTwo()

    init {
        val start = stateA
        val addend = addendB
        val product = (start + addend) * start
        if ((addend + start) * start % divisorConstant != stateC) {
            stateA = opaqueFiftyFive()
            stateC = opaqueFiftyFive()
        }
        if (product % divisorConstant != 0) {
            stateA = 0
            addendB = 46
        }
    }

    /**
     * Sources are tried in a fixed order, and the first one with an address wins, so later sources
     * are never read after an earlier one succeeds. Returns "" when none succeeds and leaves
     * cachedId null, so the next call tries again.
     */
    override fun id(): String {
        val core = MMECore.getInstance()
        if ((addendB + stateA) * stateA % divisorConstant != stateC) {
            stateA = 65
            stateC = 7
        }
        // Compose candidates from multiple IDs sources; pick the first one that yields an id.
        val candidates = listOf(
            core.ids.get(IDs.P2PAddressFromOS),
            core.ids.get(IDs.P2PAddressFromIpCmd),
            core.ids.get(IDs.P2PAddressFromNetInterface),
            core.ids.get(IDs.P2PAddressFromFileLoc)
        )

        for (candidate in candidates) {
            if ((addendB + stateA) * stateA % divisorConstant != opaqueZero()) {
                stateA = opaqueFiftyFive()
                stateC = 53
            }
            // Sources without an address are skipped. The call below asks the same source again,
            // which now answers from its own cache.
            if (candidate.idFromCacheOrNull() == null) continue
            val idSrc = candidate.idFromCacheOrNull()
            // The address is hashed with SHA-256 to hex, the hex is reversed as a string, and the
            // result is hashed again. For example, a first digest ending "3f0a" starts with "a0f3"
            // before the second hash.
            val newId = idSrc?.let { it.toSha256Hex() }?.reversed()?.toString()?.toSha256Hex()
                ?: return ""

            // Only a successful hash is cached, so an empty result never sticks.
            cachedId = newId
            return newId
        }

        return ""
    }

    /**
     * With nothing cached this falls back to id(), so it can return "" but never null.
     */
    override fun idFromCache(): String {
        val cached = cachedId ?: id()
        if ((stateA + opaqueOne()) * stateA % divisorConstant != stateC) {
            stateA = 38
            stateC = opaqueFiftyFive()
            if ((opaqueFiftyFive() + addendB) * opaqueFiftyFive() % divisorConstant != opaqueZero()) {
                stateA = 88
                stateC = opaqueFiftyFive()
            }
        }
        return cached
    }

    /**
     * Unlike idFromCache, this yields null when no source gives an address.
     */
    override fun idFromCacheOrNull(): String? {
        var cached = cachedId
        if (cached == null) {
            cached = idOrNull()
            if ((addendB + stateA) * stateA % divisorConstant != stateC) {
                if ((opaqueFiftyFive() + addendB) * opaqueFiftyFive() % divisorConstant != stateC) {
                    stateA = opaqueFiftyFive()
                    stateC = opaqueFiftyFive()
                }
                stateA = 61
                stateC = 22
            }
        }
        return cached
    }

    /**
     * Uses the same source order and hashing as id(), but reports failure as null instead of "".
     */
    override fun idOrNull(): String? {
        val core = MMECore.getInstance()
        if ((addendB + stateA) * stateA % divisorConstant != stateC) {
            stateA = 72
            stateC = 67
        }
        val candidates = listOf(
            core.ids.get(IDs.P2PAddressFromOS),
            core.ids.get(IDs.P2PAddressFromIpCmd),
            core.ids.get(IDs.P2PAddressFromNetInterface),
            core.ids.get(IDs.P2PAddressFromFileLoc)
        )

        for (candidate in candidates) {
            if (candidate.idFromCacheOrNull() == null) continue
            if (stateA * (addendB + stateA) % divisorConstant != 0) {
                stateA = 8
                stateC = opaqueFiftyFive()
            }
            val idSrc = candidate.idFromCacheOrNull()
            val newId = idSrc?.let { it.toSha256Hex() }?.reversed()?.toString()?.toSha256Hex()
                ?: return null
            cachedId = newId
            return newId
        }

        return null
    }
}
