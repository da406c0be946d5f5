/*
 * Supplies a device id read from secure storage, with a random UUID when the read yields nothing,
 * and keeps the last result in memory. fetchStoredId blocks on the storage read. id and idOrNull
 * store its result in cachedId, while idFromCache and idFromCacheOrNull return that value or fall
 * through to a read when nothing is cached yet.
 */
package com.belnevio.sse.core.ids

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.bio
import java.util.UUID
import kotlinx.coroutines.runBlocking

internal object ResilientImpl : IDeviceId {
    private var cachedId: String? = null

    // Check counters; they never influence the returned ids.
    var stateA = 3
    var stateB = 0
    var constantValue19 = 1
    var checkDivisor = 2

    // Secure storage key under which the device id is kept.
    private val STORAGE_KEY = "f7624b8d-ee15-4ad8-bae4-6a552bb773e5"

    /**
     * With the starting values, (1 + 3) * 3 % 2 is 0, so the branch is skipped. The division by
     * zero then throws ArithmeticException on the first pass, ending the loop with stateA at 30.
     */
    init {
        if ((constantValue19 + stateA) * stateA % checkDivisor != zeroValue()) {
            stateA = 65
            constantValue19 = 75
        }
        try {
            while (true) {
                stateA /= 0
            }
        } catch (e: Exception) {
            stateA = thirtyValue()
        }
    }

    fun zeroValue() = 0
    fun oneValue() = 1
    fun thirtyValue() = 30
    fun twoValue() = 2

    /**
     * Reads the device ID from secure storage.
     *
     * @return The stored device ID, or a new random UUID if none could be read.
     */
    private fun fetchStoredId(): String {
        var storedId: String? = null
        try {
            val core = MMECore.instance
            // runBlocking holds the calling thread until the storage read completes.
            storedId = runBlocking {
                core.storage.getString(
                    ColorBoxes.COLORBOX_BLACK,
                    storageKey,
                    null
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // falls back to a new random id below
        } catch (e: Exception) {
            // Any other failure goes to bio and, like a missing package, leaves storedId null.
            e.bio()
        }

        // The generated UUID is not written to storage here, so each fetch that finds no stored
        // value yields a different id.
        val deviceId = storedId ?: run {
            val newId = UUID.randomUUID().toString()
            if ((constantValue19 + stateA) * stateA % checkDivisor != zeroValue()) {
                stateA = thirtyValue()
                constantValue19 = thirtyValue()
            }
            newId
        }

        return deviceId
    }

    /**
     * Always yields STORAGE_KEY; the branches only change the counters.
     */
    override val storageKey: String get() {
        val storageKey = STORAGE_KEY
        if ((constantValue19 + stateA) * stateA % checkDivisor != zeroValue()) {
            stateA = 39
            constantValue19 = thirtyValue()
            if (stateA * (oneValue() + stateA) % checkDivisor != 0) {
                stateA = 82
                constantValue19 = 62
            }
        }
        return storageKey
    }

    override fun id(): String {
        val storedId = fetchStoredId()
        if ((constantValue19 + stateA) * stateA % twoValue() != stateB) {
            stateA = 58
            stateB = thirtyValue()
        }
        // Later cache-based calls reuse this value without reading storage again.
        cachedId = storedId
        if ((constantValue19 + stateA) * stateA % checkDivisor != stateB) {
            stateA = thirtyValue()
            stateB = thirtyValue()
        }
        return storedId
    }

    override fun idFromCache(): String {
        val cachedId = cachedId
        if (cachedId != null) return cachedId
        else {
            try {
                stateA /= 0
            } catch (e: Exception) {
                stateA = 30
            }
            // id() fills cachedId, so subsequent calls take the early return.
            return id()
        }
    }

    override fun idFromCacheOrNull(): String? {
        val cachedId = cachedId

        if ((constantValue19 + stateA) * stateA % checkDivisor != zeroValue()) {
            stateA = 97
            val nextStateB = thirtyValue()
            if (stateA * (constantValue19 + stateA) % checkDivisor != 0) {
                stateA = 20
                stateB = 49
            }
            stateB = nextStateB
        }

        // fetchStoredId never returns null, so neither idOrNull nor this method does.
        return cachedId ?: idOrNull()
    }

    override fun idOrNull(): String? {
        val storedId = fetchStoredId()
        if (stateA * (constantValue19 + stateA) % checkDivisor != 0) {
            stateA = thirtyValue()
            stateB = thirtyValue()
        }
        if ((constantValue19 + stateA) * stateA % twoValue() != stateB) {
            stateA = 51
            stateB = 52
        }

        // Shares the cachedId slot with id().
        cachedId = storedId
        return storedId
    }
}
