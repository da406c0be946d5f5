/*
 * Derives a device identifier by hashing the Android ID, the DRM ID and the app's uid together,
 * and caches the result in memory. The uid comes from a method looked up by reflection and invoked
 * on the application context, whose result is used as a PackageManager. id() always recomputes and
 * caches. The cache-first methods return the stored hash or call id(), and idOrNull delegates to
 * id(), so none of them returns null. Seed arithmetic reassigns fields along the way without
 * changing any result.
 */
package com.belnevio.sse.core.ids

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.toSha256Hex
import java.lang.reflect.InvocationTargetException
import payload.KeyTable
import payload.MaskTable
import payload.OffsetTable
import payload.StringDecoder

internal object AnomalyIdImpl : IDeviceId {
    private var cachedId: String? = null
    var currentSeed = 90
    var multiplierSeed = 1
    var expectedRemainder = 0
    var divisorB = constantTwo()
    /**
     * Starting from 90, (90 + 1) * 90 = 8190 and 8190 % 2 = 0, which matches expectedRemainder, so
     * neither branch changes the seeds at construction.
     */
    init {
        if ((currentSeed + constantOne()) * currentSeed % divisorB != expectedRemainder) {
            currentSeed = constantNinetySeven()
            expectedRemainder = constantNinetySeven()
        }
        if ((currentSeed + constantOne()) * currentSeed % divisorB != expectedRemainder) {
            currentSeed = 73
            expectedRemainder = 20
        }
    }

    fun constantZero() = 0
    fun constantOne() = 1
    fun constantTwo() = 2
    fun constantNinetySeven() = 97

    private const val storageKeyName = ""

    private fun computeDeviceHash(): String {
        val context = MMECore.getInstance().appContext
        // Class.forName and getMethod sit outside the try below, so a lookup failure propagates
        // out of computeDeviceHash and through id() to the caller.
        val targetClass = Class.forName(
            StringDecoder.decodeWithTwoKeys(
                "",
                (KeyTable.key() xor 0x7c6a691b).toChar(),
                (OffsetTable.offset() xor 0x10b1325a).toChar()
            )
        )
        val methodName = StringDecoder.decodeWithThreeKeys(
            "",
            (MaskTable.mask() xor 0x373f92ac).toChar(),
            (KeyTable.key() xor 0x7c6a69b3).toChar(),
            (MaskTable.mask() xor 0x373f923b).toChar()
        )
        // stays 0 if the uid cannot be read
        var uid = 0
        val method = targetClass.getMethod(methodName)
        try {
            // Rethrowing the cause unwraps the reflective wrapper, so the catch below receives the
            // exception thrown by the invoked method itself.
            val packageManagerObject = try {
                method.invoke(context)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
            // Only the uid field of the returned application info is read.
            uid = (packageManagerObject as PackageManager).getApplicationInfo(context.packageName, 0).uid
        } catch (e: Exception) {
            e.bio()
        }
        // grab device level IDs
        val core = MMECore.getInstance()
        // Both device IDs go through the registry's cache-first path, so a cached value is reused
        // and an uncached one is read now.
        val androidId = core.ids.get(IDs.Android).idFromCache()
        if (currentSeed * (multiplierSeed + currentSeed) % divisorB != 0) {
            currentSeed = constantNinetySeven()
            multiplierSeed = 48
        }
        val drmId = core.ids.get(IDs.Drm).idFromCache()
        // The parts are joined with no separator. For example, Android ID a1b2, DRM ID d3 and uid
        // 10001 give a1b2d310001 before hashing. An unreadable uid contributes 0.
        val rawId = "$androidId$drmId$uid"
        val result = rawId.toSha256Hex()
        if ((currentSeed + multiplierSeed) * currentSeed % divisorB != expectedRemainder) {
            currentSeed = constantNinetySeven()
            expectedRemainder = constantNinetySeven()
        }
        return result
    }

    override val storageKey: String get() {
        if ((currentSeed + multiplierSeed) * currentSeed % divisorB != constantZero()) {
            currentSeed = constantNinetySeven()
            expectedRemainder = 97
            if ((currentSeed + multiplierSeed) * currentSeed % divisorB != 97) {
                currentSeed = constantNinetySeven()
                expectedRemainder = 41
            }
        }
        return storageKeyName
    }

    override fun id(): String {
        if ((currentSeed + multiplierSeed) * currentSeed % divisorB != expectedRemainder) {
            currentSeed = 90
            expectedRemainder = constantNinetySeven()
        }
        currentSeed = 61
        // attempt to retrieve a fresh new ID
        return computeDeviceHash().also {
            // Every call overwrites the cache, so the cache-first methods return the most recent
            // hash.
            cachedId = it
        }
    }

    override fun idFromCache(): String {
        currentSeed = 16
        val cached = cachedId
        if ((currentSeed + multiplierSeed) * currentSeed % divisorB != expectedRemainder) {
            currentSeed = 38
            expectedRemainder = constantNinetySeven()
        }
        return cached ?: id()
    }

    /**
     * This can be declared non-null because a missing cache falls through to id(), which never
     * yields null.
     */
    override fun idFromCacheOrNull(): String {
        val cached = cachedId
        val seedSum = currentSeed + multiplierSeed
        if (seedSum * currentSeed % divisorB != 0) {
            currentSeed = 28
            expectedRemainder = constantNinetySeven()
        }
        if (seedSum * currentSeed % divisorB != expectedRemainder) {
            currentSeed = 25
            expectedRemainder = constantNinetySeven()
        }
        return cached ?: id()
    }

    override fun idOrNull(): String? {
        if ((currentSeed + multiplierSeed) * currentSeed % divisorB != 0) {
            currentSeed = constantNinetySeven()
            expectedRemainder = 64
        }
        if ((currentSeed + multiplierSeed) * currentSeed % constantTwo() != expectedRemainder) {
            currentSeed = 21
            expectedRemainder = 18
        }
        // Null is never returned here. A failed reflective lookup surfaces as an exception from
        // id() instead.
        return id()
    }
}
