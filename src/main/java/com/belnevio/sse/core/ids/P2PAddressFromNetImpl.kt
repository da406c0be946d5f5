package com.belnevio.sse.core.ids

import com.belnevio.sse.ext.bio
import java.net.NetworkInterface
import java.util.Locale

/**
 * Reads the hardware address of the p2p0 network interface
 * through NetworkInterface.getNetworkInterfaces.
 */
object P2PAddressFromNetImpl : IDeviceId {

    private var cachedNetAddress: String? = null

    private fun readNetAddress() : String? {
        return try {
            // Takes the first interface named p2p0; null when none exists or it has no hardware
            // address.
            NetworkInterface.getNetworkInterfaces()
                .asSequence().filter { it.name == "p2p0" }.firstOrNull()?.hardwareAddress
                ?.joinToString(separator = ":", transform = {
                    (it.toInt() and 0xff).toString(16).padStart(2, '0').lowercase(Locale.ENGLISH)
                })
        } catch (e: Exception) {
            e.bio()
            null
        }
    }

    private const val storageKeyValue: String = "a_p2pNetInterface"

    override val storageKey: String get() {
        return storageKeyValue
    }

    /**
     * Reads the p2p0 hardware address and caches it when found.
     * @return the address or an empty string if not available.
     */
    override fun id(): String {
        // Only a non-null address is cached; a failed read leaves any earlier value in place.
        return readNetAddress()?.also {
            cachedNetAddress = it
        } ?: ""
    }

    /**
     * @return the cached address, or a freshly read one (empty if not available).
     */
    override fun idFromCache(): String {
        // Once an address is cached, later calls return it without reading the interface again.
        return cachedNetAddress ?: id()
    }

    /**
     * @return the cached address, or a freshly read one, or null if none is available.
     */
    override fun idFromCacheOrNull(): String? {
        return cachedNetAddress ?: idOrNull()
    }

    /**
     * Reads the p2p0 hardware address and caches it when found.
     * @return the address or null if not available.
     */
    override fun idOrNull(): String? {
        return readNetAddress()?.also {
            cachedNetAddress = it
        }
    }

    // Guard state checked once during initialization.
    var guardOffset = constantOne()
    var guardStateA = 59
    var guardStateB = 0
    var guardDivisor = (guardOffset)*constantTwo()
    init {
        // With offset 1 and A = 59: 60 * 59 = 3540, which is even, so the remainder 0 equals B and
        // the branch is not taken.
        if ((guardOffset + guardStateA) * guardStateA % constantTwo() != guardStateB) {
            guardStateA = 27
            guardStateB = 13
            if ((guardOffset + guardStateA) * guardStateA % guardDivisor != 0) {
                guardStateA = 77
                guardStateB = constantSixtyThree()
            }
        }
    }

    fun constantSixtyThree(): Int {
        return 63
    }

    fun constantOne(): Int {
        return 1
    }

    fun constantTwo(): Int {
        return constantOne()+1
    }
}
