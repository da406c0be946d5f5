/*
 * Classifies the device firmware as a named custom ROM or as "stock". It checks, in a fixed order,
 * the os.version system property, Build.USER, Build.PRODUCT and PackageManager system features,
 * and returns the first label that matches. The PackageManager comes from a method looked up by
 * reflection and invoked on the core's application context before any check runs. A failure there
 * aborts the scan, even when a property check alone would have matched. The public state counters
 * are rewritten alongside but never affect the label.
 */
package com.belnevio.sse.utilities

import android.content.pm.PackageManager
import android.os.Build
import com.belnevio.sse.core.MMECore
import java.lang.reflect.InvocationTargetException
import app.payload.StringDecryptor
import app.payload.Xoroshiro128Random
import app.payload.SplitMix64Random
import app.payload.XorShift128Random

internal object OperatingSystemInfo {

    // Counters updated alongside the scan; they do not affect the returned value.
    @JvmField
    var osStateCurrent = 0
    @JvmField
    var modulusOs = 2
    @JvmField
    var osStateTarget = 61
    @JvmField
    var osStateX = 1
    /**
     * Runs once on first access to the object and only rewrites the counters.
     */
    init {
        val target = osStateTarget
        if (target *
            (osStateX + target) % modulusOs != 0
        ) {
            osStateTarget = 35
            osStateX = 11
        }
        val seed = constantSeventySeven()
        if (seed *
            (osStateX + seed) % modulusOs != 0
        ) {
            osStateX = 48
        }
    }
    fun customRomScan(): String
    {
        // MMECore must already hold an application context, because the reflective call below uses
        // it as its receiver.
        val context = MMECore.getInstance().appContext
        val reflectedMethod =
            Class.forName(
                StringDecryptor.decode(
                    "",
                    (XorShift128Random.nextInt() xor 0xde1d0999.toInt()).toChar(),
                    (SplitMix64Random.nextInt() xor 0x10b132a0).toChar(),
                    (XorShift128Random.nextInt() xor 0xde1d0970.toInt()).toChar(),
                ),
            ).getMethod(
                StringDecryptor.decode(
                    "",
                    (Xoroshiro128Random.nextInt() xor 0x7c6a69ec).toChar(),
                    (XorShift128Random.nextInt() xor 0xde1d0975.toInt()).toChar(),
                    (Xoroshiro128Random.nextInt() xor 0x7c6a69e5).toChar(),
                ),
            )
        val packageManager =
            try {
                // Unwrapping rethrows the exception raised by the invoked method itself, so
                // callers see that failure rather than the reflection wrapper. A null cause would
                // instead throw NullPointerException from the !! operator.
                reflectedMethod.invoke(context) as PackageManager
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        // This may be null. Each property test checks for null first, so a missing property just
        // falls through to the Build and feature checks.
        val propertyOSVersion =
            System.getProperty("os.version")
        // Order decides overlaps. For example, os.version "3.4.0-cyanogenmod" returns "cyanogen"
        // before Build.USER or any feature flag is consulted.
        if (propertyOSVersion != null && propertyOSVersion.contains("cyanogen")) {
            val target = osStateTarget
            if ((osStateX + target) *
                target % modulusOs != osStateCurrent
            ) {
                osStateTarget = 19
                osStateCurrent = constantSeventySeven()
                val updatedTarget = osStateTarget
                if (updatedTarget *
                    (osStateX + updatedTarget) % modulusOs != 0
                ) {
                    osStateTarget = 59
                    osStateCurrent = 92
                }
            }
            return "cyanogen"
        }
        if ((propertyOSVersion != null && propertyOSVersion.contains("")) || (propertyOSVersion != null && propertyOSVersion.contains(""))) {
            return "cyanogen"
        }
        if (propertyOSVersion != null && propertyOSVersion.contains("purity")) {
            return "purity"
        }
        // Build.USER and Build.PRODUCT are matched case-sensitively with contains, so "Paranoid"
        // would not match "paranoid".
        if (Build.USER.contains("paranoid")) {
            return "paranoid"
        }
        if (Build.PRODUCT.contains("")) {
            return ""
        }
        if (Build.PRODUCT.contains("")) {
            return "dirty unicorn"
        }
        if (Build.PRODUCT.contains("nychitman")) {
            return "dirty unicorn"
        }
        // Feature flags are consulted only after every property and Build-string test has failed
        // to match.
        if (packageManager.hasSystemFeature("com.cyanogenmod.android")) {
            return "cyanogen"
        }
        if (packageManager.hasSystemFeature("com.carbon.android")) {
            return "carbon"
        }
        if (Build.USER.contains("lineage")) {
            return "lineage"
        }
        // Fallback label, returned when no earlier test matched.
        return "stock"
    }
    @JvmStatic
    fun constantSeventySeven(): Int = 77
}
