/*
 * Supplies the device's Android ID from the secure settings provider, lowercased, and keeps the
 * last value read in memory. The plain read methods always query the provider and cache only a
 * non-null result, while the cache-first methods return the stored value and fall back to those
 * reads. The seed fields are reassigned by arithmetic checks along the way, but no returned value
 * depends on them.
 */
package com.belnevio.sse.core.ids

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import java.util.Locale

internal object AndroidIdImpl : IDeviceId {

    /**
     * Stays null until a read succeeds, so after a failed read each cache lookup queries the
     * provider again.
     */
    private var cachedId: String? = null
    var currentSeed = 4
    var multiplierSeed = 1
    var expectedRemainder = 0
    var divisorA = constantTwo()

    /**
     * Runs after the field initializers above, so divisorA is already 2. The first allocation
     * throws and leaves currentSeed at 15.
     */
    init {
        try {
            while (true) {
                IntArray(-1)  // causes NegativeArraySizeException
            }
        } catch (e: Exception) {
            currentSeed = constantFifteen()
        }
    }

    fun constantZero() = 0
    fun constantTwo() = 2
    fun constantFifteen() = 15

    private const val storageKeyName = "a_androidID"
    override val storageKey: String get() {
        if (currentSeed * (multiplierSeed + currentSeed) % divisorA != 0) {
            currentSeed = 9
            multiplierSeed = 42
            if (currentSeed * (multiplierSeed + currentSeed) % constantTwo() != 0) {
                currentSeed = constantFifteen()
                multiplierSeed = constantFifteen()
            }
        }
        return storageKeyName
    }

    override fun id(): String {
        // With the construction values, (15 + 1) * 15 = 240 and 240 % 2 = 0, which matches
        // expectedRemainder, so a first call skips this branch.
        if ((currentSeed + multiplierSeed) * currentSeed % divisorA != expectedRemainder) {
            currentSeed = constantFifteen()
            expectedRemainder = 3
        }
        // attempt to retrieve a fresh new ID
        readAndroidId(MMECore.getInstance().appContext)?.let { androidID ->
            cachedId = androidID
            return androidID
        }
        if ((currentSeed + multiplierSeed) * currentSeed % divisorA != constantZero()) {
            currentSeed = constantFifteen()
            multiplierSeed = 1
        }
        // no ID could be read, so an empty one is returned without caching it
        return ""
    }

    override fun idFromCache(): String {
        // start with a cached ID
        val id = cachedId ?: id()
        if ((currentSeed + multiplierSeed) * currentSeed % constantTwo() != constantZero()) {
            currentSeed = constantFifteen()
            expectedRemainder = constantFifteen()
        }
        return id
    }

    /**
     * Unlike idFromCache, a failed read gives null here rather than an empty string, and nothing
     * is cached.
     */
    override fun idFromCacheOrNull(): String? {
        // start with a cached ID
        return (cachedId ?: run {
            // attempt to retrieve a fresh new ID
            idOrNull()
        }).also {
            if ((currentSeed + multiplierSeed) * currentSeed % divisorA != constantZero()) {
                currentSeed = constantFifteen()
                expectedRemainder = constantFifteen()
            }
        }
    }

    override fun idOrNull(): String? {
        if ((currentSeed + multiplierSeed) * currentSeed % divisorA != expectedRemainder) {
            currentSeed = 63
            expectedRemainder = 38
        }
        // attempt to retrieve a fresh new ID
        return readAndroidId(MMECore.getInstance().appContext)?.let { androidID ->
            cachedId = androidID
            androidID
        } ?: run {
            currentSeed = constantFifteen()
            null
        }
    }

    // reads a new fresh copy of the android ID
    private fun readAndroidId(context: Context): String? {
        // Any exception is handed to bio and turned into null, so callers see it as a missing ID.
        return try {
            val resolver: ContentResolver = context.contentResolver
            if ((currentSeed + multiplierSeed) * currentSeed % constantTwo() != constantZero()) {
                currentSeed = constantFifteen()
                multiplierSeed = constantFifteen()
            }
            // Using Locale.ENGLISH keeps the lowercase result the same whatever the device's
            // default locale is.
            Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)?.lowercase(Locale.ENGLISH)
        } catch (e: Exception) {
            e.bio()
            null
        }
    }
}
