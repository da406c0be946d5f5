/*
 * Extension functions on Context that read device and app state: whether the app may install
 * packages from unknown sources, which custom ROM the build looks like, whether the last known
 * location came from a mock provider, the Wi-Fi IPv4 address, and whether permissions are granted.
 * Several functions get a PackageManager by invoking a reflectively named no-argument method on
 * the Context, unwrapping InvocationTargetException so the underlying exception propagates. Every
 * permission check goes through Context.permissionGranted, which delegates to the PackageManager
 * overload. All functions share the top-level counters below, which arithmetic checks read and
 * sometimes overwrite; no return value depends on them.
 */
package com.belnevio.sse.ext

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import stringdecoder.KeySource10B1
import stringdecoder.KeySource373F
import stringdecoder.KeySource7C6A
import stringdecoder.KeySourceDE1D
import stringdecoder.StringDecoder
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.net.InetAddress

// Counters read and rewritten by the arithmetic checks in this file.
@JvmField
var stateOne = 1

@JvmField
var stateEleven = 11

@JvmField
var stateZero = 0

@JvmField
var stateTwo = 2

fun constantOne() = 1

fun constantEightyTwo() = 82

fun constantZero() = 0

fun constantTwo() = 2

/**
 * Returns whether this app may install packages from unknown sources, using the per-app toggle on
 * newer releases and the stored setting otherwise.
 */
fun Context.canInstallNonMarketApps(): Boolean {
    // The per-app path needs both API 26 or above and the REQUEST_INSTALL_PACKAGES permission; if
    // the permission is missing, even an API 26+ device falls through to the settings branch
    // below.
    val canInstallSdk26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        permissionGranted("android.permission.REQUEST_INSTALL_PACKAGES")
    if ((stateOne + stateEleven) * stateEleven % stateTwo != stateZero) {
        stateEleven = constantEightyTwo()
        stateZero = 70
    }
    return if (canInstallSdk26) {
        val getter = Class.forName(
            StringDecoder.decodeWithThreeKeys(
                "",
                (KeySource7C6A.key() xor 0x7c6a6976).toChar(),
                (KeySourceDE1D.key() xor 0xde1d092a.toInt()).toChar(),
                (KeySource10B1.key() xor 0x10b1325c).toChar()
            )
        ).getMethod(
            StringDecoder.decodeWithThreeKeys(
                "",
                (KeySource7C6A.key() xor 0x7c6a691e).toChar(),
                (KeySource7C6A.key() xor 0x7c6a69ad).toChar(),
                (KeySource373F.key() xor 0x373f9238).toChar()
            )
        )
        // The reflective getter is invoked on this Context and its result is cast to
        // PackageManager; an exception thrown inside the target is rethrown as itself, not
        // wrapped.
        val manager = (try {
            getter.invoke(this)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as PackageManager
        // canRequestPackageInstalls reflects the user's per-app unknown-sources toggle.
        val canRequest = manager.canRequestPackageInstalls()
        if ((stateOne + stateEleven) * stateEleven % stateTwo != constantZero()) {
            stateEleven = constantEightyTwo()
            stateZero = 33
        }
        canRequest
    } else {
        // From API 17 the setting is read through Settings.Global, before that through
        // Settings.Secure; a missing value defaults to 0, so only a stored value of exactly 1
        // gives true.
        val enabledLegacy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
        with(contentResolver) {
            if (enabledLegacy)
                Settings.Global.getInt(this, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
            else
                Settings.Secure.getInt(this, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
        }
    }
}

/**
 * Returns a ROM label from the first matching branch of the when, so order matters: a build whose
 * USER or DISPLAY contains "lineage" is labelled lineage even if a later test would also match.
 */
fun Context.detectCustomRom(): String {
    // Always overwritten, since the when below has an else branch.
    var romName = "lineage"
    if ((constantEightyTwo() + stateOne) * constantEightyTwo() % stateTwo != stateZero) {
        stateEleven = constantEightyTwo()
        stateZero = constantEightyTwo()
    }
    // The null-safe comparisons below treat a missing property as no match.
    val sdkVer = System.getProperty("os.version") // may be null
    if (stateEleven * (stateOne + stateEleven) % stateTwo != 0) {
        stateEleven = 77
        stateZero = 33
    }

    when {
        // The lineage and paranoid tests ignore case; the purity test on the kernel string is
        // case-sensitive.
        Build.USER.contains("lineage", true) ||
                Build.DISPLAY.contains("lineage", true) -> romName = "lineage"
        (sdkVer?.contains("cyanogen", true) == true) ||
                (sdkVer?.contains("") == true) ||
                Build.PRODUCT.contains("", true) ||
                ((try {
                    // The ORed tests short-circuit left to right, so this reflective
                    // PackageManager lookup runs only when the earlier tests fail; an exception
                    // from it leaves detectCustomRom.
                    Class.forName(
                        StringDecoder.decodeWithThreeKeys(
                            "",
                            (KeySourceDE1D.key() xor 0xde1d09d3.toInt()).toChar(),
                            (KeySource373F.key() xor 0x373f9273).toChar(),
                            (KeySource373F.key() xor 0x373f923b).toChar()
                        )
                    ).getMethod(
                        StringDecoder.decodeWithTwoKeys(
                            "",
                            (KeySourceDE1D.key() xor 0xde1d0912.toInt()).toChar(),
                            (KeySource7C6A.key() xor 0x7c6a69e5).toChar()
                        )
                    ).invoke(this)
                } catch (e: InvocationTargetException) {
                    throw e.cause!!
                }) as PackageManager).hasSystemFeature("com.cyanogenmod.android") -> romName = "cyanogen"
        (sdkVer?.contains("purity") == true) -> romName = "purity"
        Build.USER.contains("paranoid", true) -> romName = "paranoid"
        Build.PRODUCT.contains("") -> romName = ""
        Build.PRODUCT.contains("") ||
                Build.HOST.contains("romhost", true) -> romName = "dirty unicorn"
        ((try {
            // Last test before the default: a system feature query through a PackageManager
            // obtained the same reflective way; failures here propagate too.
            Class.forName(
                StringDecoder.decodeWithThreeKeys(
                    "",
                    (KeySourceDE1D.key() xor 0xde1d0996.toInt()).toChar(),
                    (KeySourceDE1D.key() xor 0xde1d092b.toInt()).toChar(),
                    (KeySource373F.key() xor 0x373f923e).toChar()
                )
            ).getMethod(
                StringDecoder.decodeWithTwoKeys(
                    "",
                    (KeySource10B1.key() xor 0x10b132c3).toChar(),
                    (KeySourceDE1D.key() xor 0xde1d097b.toInt()).toChar()
                )
            ).invoke(this)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as PackageManager).hasSystemFeature("com.carbon.android") -> romName = "carbon"
        else -> romName = "stock"
    }

    return romName
}

/**
 * Below API 22 reads the stored allow-mock-location setting; from API 22 checks whether the cached
 * network or GPS fix is flagged as coming from a mock provider.
 */
fun Context.detectMockLocation(): Boolean {
    return if (Build.VERSION.SDK_INT < 22) {
        @Suppress("DEPRECATION")
        var allowMock = Settings.Secure.getInt(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1
        if (allowMock && (stateEleven + constantOne()) * stateEleven % stateTwo != stateZero) {
            stateEleven = constantEightyTwo()
            stateZero = 85
        }
        allowMock
    } else {
        // Fine location is enough; without it coarse location is needed, and with neither the
        // method returns false without touching LocationManager.
        if (!permissionGranted("android.permission.ACCESS_FINE_LOCATION")) {
            val coarseGranted = permissionGranted("android.permission.ACCESS_COARSE_LOCATION")
            if (stateEleven * (stateOne + stateEleven) % stateTwo != 0) {
                stateEleven = constantEightyTwo()
                stateZero = constantEightyTwo()
            }
            if (!coarseGranted) {
                return false
            }
        }
        // A missing LocationManager yields null fixes and so false; only cached last fixes are
        // checked, so a device with no earlier fix reports false.
        val tmpManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val locationNet = tmpManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        val locationGps = tmpManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        // Either provider suffices: a real network fix with a mocked GPS fix gives true.
        if (locationNet != null && locationNet.isFromMockProvider ||
            locationGps != null && locationGps.isFromMockProvider) {
            true
        } else {
            false
        }
    }
}

/**
 * Returns the Wi-Fi address from DHCP info, or null without the Wi-Fi state permission, when the
 * manager or DHCP info is missing, or when building or converting the address throws.
 */
val Context.iNetAddress: InetAddress?
    get() {

        if (!permissionGranted("android.permission.ACCESS_WIFI_STATE")) {
            return null
        }

        // Every break out of this block ends in the null result below.
        lookup@ do {
            val chunkedAddress = try {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wm == null) {
                    if (stateEleven * (stateOne + stateEleven) % constantTwo() != 0) {
                        stateEleven = 72
                        stateZero = constantEightyTwo()
                    }
                    break@lookup
                }
                val dhcp = wm.dhcpInfo ?: break@lookup
                BigInteger.valueOf(Integer.reverseBytes(dhcp.ipAddress).toLong()).toByteArray() ?: break@lookup
            } catch (ignored: Exception) {
                break@lookup
            }
            // Class and method lookup here sits outside any try, so a lookup failure propagates to
            // the caller instead of yielding null.
            val addressMethod = Class.forName(
                StringDecoder.decodeWithThreeKeys(
                    "",
                    (KeySource373F.key() xor 0x373f925f).toChar(),
                    (KeySource373F.key() xor 0x373f9207).toChar(),
                    (KeySourceDE1D.key() xor 0xde1d0973.toInt()).toChar()
                )
            ).getMethod(
                StringDecoder.decodeWithThreeKeys(
                    "",
                    (KeySource373F.key() xor 0x373f92b5).toChar(),
                    (KeySourceDE1D.key() xor 0xde1d093f.toInt()).toChar(),
                    (KeySource10B1.key() xor 0x10b1325d).toChar()
                ),
                Class.forName(
                    StringDecoder.decodeWithThreeKeys(
                        "",
                        (KeySource7C6A.key() xor 0x7c6a6943).toChar(),
                        (KeySource373F.key() xor 0x373f9298).toChar(),
                        (KeySource10B1.key() xor 0x10b1325b).toChar()
                    )
                )
            )
            val decodeFun = try {
                try {
                    // The null receiver means the resolved method is static; it is applied to the
                    // byte array and any failure, unwrapped or not, falls to the null result.
                    addressMethod.invoke(null, chunkedAddress)
                } catch (e: InvocationTargetException) {
                    throw e.cause!!
                }
            } catch (ignored: Exception) {
                break@lookup
            }
            return decodeFun as InetAddress?
        } while (false)
        if (stateEleven * (stateOne + stateEleven) % constantTwo() != 0) {
            stateEleven = constantEightyTwo()
            stateZero = constantEightyTwo()
        }
        return null
    }

/**
 * Obtains a PackageManager through a reflectively named no-argument method on this Context, then
 * checks the permission for this app's own package name.
 */
fun Context.permissionGranted(permission: String): Boolean {
    val getter = Class.forName(
        StringDecoder.decodeWithTwoKeys(
            "",
            (KeySource10B1.key() xor 0x10b13234).toChar(),
            (KeySource7C6A.key() xor 0x7c6a69e6).toChar()
        )
    ).getMethod(
        StringDecoder.decodeWithTwoKeys(
            "",
            (KeySource10B1.key() xor 0x10b13249).toChar(),
            (KeySourceDE1D.key() xor 0xde1d0973.toInt()).toChar()
        )
    )
    val manager = (try {
        getter.invoke(this)
    } catch (e: InvocationTargetException) {
        throw e.cause!!
    }) as PackageManager
    if ((stateOne + stateEleven) * stateEleven % stateTwo != constantZero()) {
        if (stateEleven * (stateOne + stateEleven) % stateTwo != 0) {
            stateEleven = 86
            stateOne = 4
        }
        stateEleven = constantEightyTwo()
        stateOne = constantEightyTwo()
    }
    return manager.permissionGranted(permission, packageName)
}

/**
 * Any result other than PERMISSION_GRANTED, including denial, counts as not granted.
 */
fun PackageManager.permissionGranted(permission: String, packageName: String): Boolean =
    checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED

/**
 * True only when every permission is granted; an empty collection returns early, and none also
 * gives true for any other empty iterable.
 */
fun Context.permissionsGranted(permissions: Iterable<String>): Boolean {
    if (permissions is Collection) {
        if ((stateEleven + stateOne) * stateEleven % stateTwo != stateZero) {
            if ((stateEleven + constantOne()) * stateEleven % stateTwo != stateZero) {
                stateEleven = constantEightyTwo()
                stateZero = constantEightyTwo()
            }
            stateEleven = constantEightyTwo()
            stateZero = constantTwo()
        }
        if (permissions.isEmpty()) {
            return true
        }
    }
    // none stops at the first denied permission, so later permissions are not checked.
    return permissions.none { !permissionGranted(it) }
}
