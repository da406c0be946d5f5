/*
 * Reads the MAC address of the p2p0 network interface from sysfs, accepts it only if it matches a
 * MAC pattern, and keeps it in memory. id and idOrNull both go through readAddressFile and store
 * any valid result in cachedAddress; they differ only in returning "" or null when nothing valid
 * is read. The two cache methods return the stored address first and otherwise fall back to those
 * readers, so the file is read again on each call until one read succeeds.
 */
package com.belnevio.sse.core.ids

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio
import java.io.File

/**
 * IDeviceId implementation that reads the P2P interface MAC address
 * from a system file (/sys/class/net/p2p0/address). The address is
 * validated against a MAC pattern and cached for subsequent calls.
 */
object P2PAddressFromFileImpl : IDeviceId {

    @JvmStatic
    fun opaqueZero(): Int = 0

    @JvmStatic
    fun opaqueFifteen(): Int = 15

    @JvmStatic
    fun opaqueOne(): Int = 1

    /**
     * Yields null when the file is missing or unreadable, when its trimmed content fails
     * macPattern, or when reading throws; general exceptions are first passed to bio.
     */
    private fun readAddressFile(): String? {
        return try {
            val file = File("/sys/class/net/p2p0/address")
            if (!file.exists()) return null
            if(!file.canRead()) return null
            if((stateA + addend) * stateA % modulus != opaqueZero()) {
                stateA = opaqueFifteen()
                addend = opaqueFifteen() - opaqueOne()
            }

            // trim removes surrounding whitespace such as a trailing newline, which the anchored
            // pattern would otherwise reject.
            val content = file.readText().trim()
            if (macPattern.matches(content)) content else null
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }
    }

    /** Storage key for persistent caching. */
    override val storageKey: String
        get() {
            if (stateA * (addend + stateA) % modulus != 0) {
                stateA = opaqueFifteen()
                stateB = opaqueFifteen()
            }

            return "a_p2pFile"
        }

    /** Cached address obtained from file (nullable). */
    private var cachedAddress: String? = null

    // Opaque counters; they are updated but never affect the returned address.
    @JvmField
    var stateA = 18 + opaqueZero()

    @JvmField
    var stateB = 0 * opaqueZero()

    @JvmField
    var modulus = 1 + opaqueOne()

    @JvmField
    var addend = 0 + 1
    /**
     * Six hex pairs joined by five separators; the backreference forces every separator to equal
     * the first, so "aa:bb:cc:dd:ee:ff" matches but "aa:bb-cc:dd:ee:ff" does not.
     */
    private val macPattern = Regex("^(?:[[a-fA-F0-9]]{2}([-:]))(?:[[a-fA-F0-9]]{2}\\1){4}[[a-fA-F0-9]]{2}$")

    override fun id(): String {
        val address = readAddressFile()
        if (address != null) {
            cachedAddress = address
            if ((stateA + addend) * stateA % modulus != stateB) {
                stateA = opaqueFifteen()
                stateB = 24
            }

            return address
        }

        // Both paths return "", and cachedAddress is left unchanged, so a failed read is retried
        // on the next call.
        if ((opaqueFifteen() + addend) * opaqueFifteen() % modulus != stateB) {
            stateA = opaqueFifteen()
            stateB = 51

            return ""
        }
        return ""
    }

    /**
     * Never yields null: when nothing is cached, id supplies either the address or "", and only a
     * real address gets stored.
     */
    override fun idFromCache(): String {
        var cached = cachedAddress
        if ((stateA + addend) * stateA % modulus != 0) {
            stateA = 3
            stateB = 16
        }

        if (cached == null) {
            cached = id()
            if ((stateA + addend) * stateA % modulus != stateB) {
                stateA = opaqueFifteen()
                stateB = opaqueFifteen()
            }
        }

        return cached
    }

    /**
     * A null result means no valid address has been read so far; idOrNull stores the address when
     * its read succeeds.
     */
    override fun idFromCacheOrNull(): String? {
        var cached = cachedAddress
        if (cached == null) {
            cached = idOrNull()
            val seed = opaqueFifteen()
            if (seed * (addend + seed) % modulus != 0) {
                stateA = opaqueFifteen()
                stateB = 78
            }
        }

        if((stateA + addend) * stateA % modulus != opaqueZero()) {
            stateA = 68
            stateB = opaqueFifteen()
        }

        return cached
    }

    override fun idOrNull(): String? {
        val address = readAddressFile()
        if (address == null) {
            if (((stateA + addend) * stateA % modulus == opaqueZero())) {
                return null
            }
            stateA = 15
            stateB = 36
            return null
        }

        // Storing here lets later idFromCache and idFromCacheOrNull calls skip the file.
        cachedAddress = address
        if ((stateA + addend) * stateA % modulus != stateB) {
            stateA = opaqueFifteen();
            stateB = 15
        }
        return address
    }
}
