/*
 * Builds a one-record profile of the device and the host app: captureInfo reads global and secure
 * system settings, locale and time zone, disk size, app version and installer, safe mode, custom
 * ROM, mock-location and debugging flags, plus a warranty value parsed from getprop output. It
 * then wraps a single AugmentedDeviceInfo in a ModelListWrapper. capture is the ISnapshot entry
 * point and always ends up delegating to captureInfo. The four public int fields are shared
 * mutable state that guard checks throughout read and rewrite, but none of them reaches the model.
 * Any Exception not handled locally inside captureInfo is passed to bio and produces a wrapper
 * holding a null list.
 */
package com.belnevio.sse.datacollection.snapshots

import android.content.pm.PackageManager
import android.net.sip.SipManager
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.AugmentedDeviceInfo
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.canInstallNonMarketApps
import com.belnevio.sse.ext.detectCustomRom
import com.belnevio.sse.ext.detectMockLocation
import com.belnevio.sse.ext.toInBoolean
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import app.payload.LongSequenceGenerator
import app.payload.SplitMix64Random
import app.payload.StringDecryptor
import app.payload.XorShift128Random
import app.payload.Xoroshiro128Random

/**
 * As a Kotlin object there is one instance, so stateX, stateY, modulusA and addend are shared by
 * every caller and thread.
 */
object AugmentedDeviceInfoSnapshot : ISnapshot {

    // ── ISnapshot ─────────────────────────────────────────────────────

    override val snapshotType: Snapshots
        get() {
            // With modulusA 2 and addend 1, (12+1)*12 = 156 and 156 % 2 = 0, so this branch runs
            // only when stateY is nonzero; it rewrites the guard fields but never changes the
            // returned value.
            if ((twelveValue() + addend) * twelveValue() % modulusA != stateY) {
                stateX = 20
                stateY = twelveValue()
            }
            val snapshots = Snapshots.AUGMENTED_DEVICE_INFO
            // stateX*(addend+stateX) multiplies two consecutive integers, so it is even and the
            // remainder by 2 is 0; e.g. stateX 20 gives 20*21 = 420, 420 % 2 = 0, and the branch
            // is skipped while modulusA is 2 and addend 1.
            if (stateX * (addend + stateX) % modulusA != 0) {
                stateX = twelveValue()
                stateY = 77
            }
            return snapshots
        }

    override fun capture(): IDataModel {
        var quotient = 4
        try {
            while (true) {
                // Integer division by zero throws ArithmeticException on the first pass, so the
                // loop never repeats and control always reaches the catch block.
                quotient /= 0
            }
        } catch (e: Exception) {
            stateX = twelveValue()
            // oneValue is 1 and twoValue 2, so for stateX 12 the left side is 13*12 % 2 = 0; the
            // branch runs only if stateY holds a nonzero value.
            if ((stateX + oneValue()) * stateX % twoValue() != stateY) {
                stateX = twelveValue()
                stateY = twelveValue()
            }
            // This return inside the catch is the only exit of capture; captureInfo catches
            // Exception itself, so callers normally get a wrapper rather than an exception.
            return captureInfo()
        }
    }

    /**
     * All values are gathered inside one try, so an Exception from any step without its own
     * handler (settings reads, the reflective offset or safe-mode lookups, locale or SIP queries)
     * discards everything collected so far.
     */
    fun captureInfo(): ModelListWrapper<AugmentedDeviceInfo> {
        // MMECore.instance must already expose an app context before a capture is requested.
        val ctx = MMECore.instance.appContext
        val resolver = ctx.contentResolver
        try {
            val locale = Locale.getDefault()

            // Absent keys fall back to 0 before conversion by toInBoolean.
            val autoTime = Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME, 0).toInBoolean()
            val autoTimeZone = Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE, 0).toInBoolean()
            val adbEnabled = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0).toInBoolean()
            // Stripping ",0" and then ",1" reduces comma-joined entries; e.g. "1,0,1" becomes
            // "1,1" after the first replace and "1" after the second. An unset key leaves
            // dataRoaming null.
            val dataRoamingSetting = Settings.Global.getString(resolver, "data_roaming")
            val dataRoaming = if (dataRoamingSetting != null) {
                val withoutDisabled = dataRoamingSetting.replace(",0", "")
                if ((addend + stateX) * stateX % modulusA != stateY) {
                    stateX = twelveValue()
                    stateY = twelveValue()
                }
                withoutDisabled.replace(",1", "")
            } else {
                if (stateX * (oneValue() + stateX) % modulusA != 0) {
                    stateX = 64
                    stateY = twelveValue()
                }
                null
            }

            // These are kept as the raw strings the settings provider returns, null when a key is
            // unset.
            val airplaneModeOn = Settings.Global.getString(resolver, Settings.Global.AIRPLANE_MODE_ON)
            val airplaneModeRadios = Settings.Global.getString(resolver, Settings.Global.AIRPLANE_MODE_RADIOS)
            val alwaysFinishActivities = Settings.Global.getString(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES)
            val animatorDurationScale = Settings.Global.getString(resolver, Settings.Global.ANIMATOR_DURATION_SCALE)
            val developmentSettingsEnabled = Settings.Global.getString(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
            val httpProxy = Settings.Global.getString(resolver, Settings.Global.HTTP_PROXY)
            val networkPreference = Settings.Global.getString(resolver, Settings.Global.NETWORK_PREFERENCE)
            val stayOnWhilePluggedIn = Settings.Global.getString(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN)
            val transitionAnimationScale = Settings.Global.getString(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE)
            val usbMassStorageEnabled = Settings.Global.getString(resolver, Settings.Global.USB_MASS_STORAGE_ENABLED)
            val useGoogleMail = Settings.Global.getString(resolver, "use_google_mail")
            // Size of the filesystem holding the parent of the app's files directory; any failure,
            // including a null parent tripping !!, records 0 instead of aborting the capture.
            val totalDisk =
                try {
                    StatFs(ctx.filesDir.parent!!).totalBytes
                } catch (e: Exception) {
                    0L
                }
            val locationMode = Settings.Secure.getString(resolver, "location_mode")
            // Read only on API 21 and above; older devices record null.
            val skipFirstUseHints =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Settings.Secure.getString(resolver, "skip_first_use_hints")
                else null

            val now = System.currentTimeMillis()
            // A static no-argument method is resolved by name and invoked reflectively; the cast
            // requires a Long, otherwise ClassCastException reaches the outer catch. Unwrapping
            // InvocationTargetException rethrows the invoked method's own exception rather than
            // the reflection wrapper.
            val offsetMillis = (
                try {
                    Class.forName(
                        StringDecryptor.decodeSimple(
                            "",
                            (SplitMix64Random.seed() xor 0x7c6a695b).toChar(),
                            (XorShift128Random.seed() xor 0x10b13250).toChar()
                        )
                    ).getMethod(
                        StringDecryptor.decode(
                            "",
                            (Xoroshiro128Random.seed() xor 0xde1d096b.toInt()).toChar(),
                            (Xoroshiro128Random.seed() xor 0xde1d093e.toInt()).toChar(),
                            (LongSequenceGenerator.seed() xor 0x373f9238).toChar()
                        )
                    ).invoke(null)
                } catch (e: InvocationTargetException) {
                    throw e.cause!!
                }
                ) as Long
            // Subtracting the returned span from wall-clock time gives an absolute instant, stored
            // as lastBootTime; e.g. now 1,000,000 ms and offset 400,000 ms gives 600,000 ms since
            // the epoch.
            val referenceEpochMs = now - offsetMillis
            val referenceDatetime = try {
                // The pattern ends with a numeric zone offset such as +0200; a formatting failure
                // yields null rather than failing the record.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale)
                sdf.format(Date(referenceEpochMs))
            } catch (e: Exception) {
                null
            }

            // Both stay null unless the package lookup below succeeds.
            var appVersion: String? = null
            var appInstaller: String? = null

            try {
                // The PackageManager comes from a method resolved by name and invoked on ctx; a
                // result of another type fails the cast and lands in the local catch.
                val pm = (
                    try {
                        Class.forName(
                            StringDecryptor.decode(
                                "",
                                (Xoroshiro128Random.seed() xor 0xde1d09e0.toInt()).toChar(),
                                (LongSequenceGenerator.seed() xor 0x373f929f).toChar(),
                                (Xoroshiro128Random.seed() xor 0xde1d0977.toInt()).toChar()
                            )
                        ).getMethod(
                            StringDecryptor.decodeSimple(
                                "",
                                (LongSequenceGenerator.seed() xor 0x373f9214).toChar(),
                                (XorShift128Random.seed() xor 0x10b1325a).toChar()
                            )
                        ).invoke(ctx)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    ) as PackageManager
                // Flags 0 asks only for the basic PackageInfo of the app's own package.
                val pkgInfo = pm.getPackageInfo(ctx.packageName, 0)
                appVersion = pkgInfo.versionName
                // Bit 1 of applicationInfo.flags is ApplicationInfo.FLAG_SYSTEM; for system apps
                // the installer lookup is skipped and appInstaller stays null.
                val isSystemApp = pkgInfo.applicationInfo!!
                    .flags and 1 != 0
                if (!isSystemApp) {
                    appInstaller =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val installerPm = (
                                try {
                                    Class.forName(
                                        StringDecryptor.decode(
                                            "",
                                            (SplitMix64Random.seed() xor 0x7c6a69fb).toChar(),
                                            (Xoroshiro128Random.seed() xor 0xde1d098e.toInt()).toChar(),
                                            (XorShift128Random.seed() xor 0x10b1325f).toChar()
                                        )
                                    ).getMethod(
                                        StringDecryptor.decode(
                                            "",
                                            (Xoroshiro128Random.seed() xor 0xde1d095c.toInt()).toChar(),
                                            (SplitMix64Random.seed() xor 0x7c6a69eb).toChar(),
                                            (LongSequenceGenerator.seed() xor 0x373f923b).toChar()
                                        )
                                    ).invoke(ctx)
                                } catch (e: InvocationTargetException) {
                                    throw e.cause!!
                                }
                                ) as PackageManager
                            installerPm.getInstallSourceInfo(pkgInfo.packageName)
                                .installingPackageName
                        } else {
                            val installerPm = (
                                try {
                                    Class.forName(
                                        StringDecryptor.decodeSimple(
                                            "",
                                            (LongSequenceGenerator.seed() xor 0x373f9250).toChar(),
                                            (LongSequenceGenerator.seed() xor 0x373f923a).toChar()
                                        )
                                    ).getMethod(
                                        StringDecryptor.decode(
                                            "",
                                            (XorShift128Random.seed() xor 0x10b13243).toChar(),
                                            (XorShift128Random.seed() xor 0x10b13264).toChar(),
                                            (SplitMix64Random.seed() xor 0x7c6a69e4).toChar()
                                        )
                                    ).invoke(ctx)
                                } catch (e: InvocationTargetException) {
                                    throw e.cause!!
                                }
                                ) as PackageManager
                            installerPm.getInstallerPackageName(pkgInfo.packageName)
                        }
                }
            } catch (e: Exception) {
                // A failure here only clears appInstaller; appVersion keeps any value assigned
                // before the failure and the capture continues.
                e.bio()
                appInstaller = null
            }

            // regionName receives the display language and countryCode the full locale string from
            // toString, e.g. en_US, while countryIsoCode holds only the country such as US.
            val regionName = locale.displayLanguage
            val countryName = locale.displayCountry
            val countryIsoCode = locale.country
            val languageCode = locale.language
            val countryCode = locale.toString()
            val isVoipSupported = SipManager.isVoipSupported(ctx).toInBoolean()
            // fcm carries the mock-location result and is passed as mockLocation.
            val fcm = ctx.detectMockLocation().toInBoolean()
            val i18nDisplayLanguage = locale.displayName
            val timeZone = TimeZone.getDefault().id

            val customRom = ctx.detectCustomRom()

            // stateX*(addend+stateX) is even, so with modulusA 2 this branch is skipped.
            if (stateX * (addend + stateX) % modulusA != 0) {
                stateX = twelveValue()
                stateY = 57
            }

            // Secure settings below are stored as raw strings, null when unset.
            val geoData =
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS
                )
            val inputMethodProperty =
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.DEFAULT_INPUT_METHOD
                )
            val settingsPrefixedKey =
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.ENABLED_INPUT_METHODS
                )
            val inputWindowsActiveLabel =
                Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY
                )
            val ttsDefaultPitch = Settings.Secure.getString(ctx.contentResolver, "tts_default_pitch")
            val ttsDefaultRate = Settings.Secure.getString(ctx.contentResolver, "tts_default_rate")
            val ttsDefaultSynth = Settings.Secure.getString(ctx.contentResolver, "tts_default_synth")
            val ttsEnabledPlugins = Settings.Secure.getString(ctx.contentResolver, "tts_enabled_plugins")
            // Stored as the string "1" or "0" rather than a boolean.
            val canInstallNonMarketApps = if (ctx.canInstallNonMarketApps()) "1" else "0"

            // Safe mode is read from another reflectively obtained PackageManager; unlike the
            // installer block this has no local catch, so a failure here ends in the null-list
            // result.
            val isSafeModeEnabled = (
                (
                    try {
                        Class.forName(
                            StringDecryptor.decode(
                                "",
                                (SplitMix64Random.seed() xor 0x7c6a692c).toChar(),
                                (SplitMix64Random.seed() xor 0x7c6a698b).toChar(),
                                (XorShift128Random.seed() xor 0x10b1325b).toChar()
                            )
                        ).getMethod(
                            StringDecryptor.decode(
                                "",
                                (SplitMix64Random.seed() xor 0x7c6a69a9).toChar(),
                                (Xoroshiro128Random.seed() xor 0xde1d09f1.toInt()).toChar(),
                                (Xoroshiro128Random.seed() xor 0xde1d0975.toInt()).toChar()
                            )
                        ).invoke(ctx)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    ) as PackageManager
                ).isSafeMode

            // getKnoxStatus handles its own exceptions and yields 0 when the value is missing.
            val knoxStatus = getKnoxStatus()

            // Local names differ from parameter names in several places (regionName to
            // deviceLanguage, countryCode to localeIdentifier, fcm to mockLocation), so renaming
            // or reordering locals must keep these pairings.
            val info = AugmentedDeviceInfo(
                deviceLanguage = regionName,
                deviceCountry = countryName,
                isVoipSupported = isVoipSupported,
                autoDateTime = autoTime,
                autoTimeZone = autoTimeZone,
                usbDebugging = adbEnabled,
                mockLocation = fcm,
                deviceLocale = i18nDisplayLanguage,
                deviceTimeZone = timeZone,
                lastBootTime = referenceDatetime,
                appVersionNumber = appVersion,
                osRom = customRom,
                allowedGeolocationOrigins = geoData,
                dataRoaming = dataRoaming,
                defaultInputMethod = inputMethodProperty,
                enabledInputMethods = settingsPrefixedKey,
                inputMethodSelectorVisibility = inputWindowsActiveLabel,
                installNonMarketApps = canInstallNonMarketApps,
                locationMode = locationMode,
                skipFirstUseHint = skipFirstUseHints,
                ttsDefaultPitch = ttsDefaultPitch,
                ttsDefaultRate = ttsDefaultRate,
                ttsDefaultSynth = ttsDefaultSynth,
                ttsEnabledPlugins = ttsEnabledPlugins,
                airplaneModeRadios = airplaneModeRadios,
                airplaneModeEnabled = airplaneModeOn,
                alwaysFinishActivities = alwaysFinishActivities,
                animatorDurationScale = animatorDurationScale,
                developmentSettingsEnabled = developmentSettingsEnabled,
                httpProxy = httpProxy,
                networkPreference = networkPreference,
                stayOnWhilePluggedIn = stayOnWhilePluggedIn,
                transitionAnimationScale = transitionAnimationScale,
                usbMassStorageEnabled = usbMassStorageEnabled,
                useGoogleMail = useGoogleMail,
                isSafeMode = isSafeModeEnabled,
                totalBytes = totalDisk,
                countryCode = countryIsoCode,
                languageCode = languageCode,
                localeIdentifier = countryCode,
                parentAppInstallerName = appInstaller,
                samsungKnoxWarranty = knoxStatus,
            )
            // zeroValue is 0 and (stateX+1)*stateX is even, so this branch is skipped while
            // modulusA is 2.
            if ((stateX + oneValue()) * stateX % modulusA != zeroValue()) {
                stateX = twelveValue()
                stateY = 62
            }
            // Success always yields a one-element list; the null list is returned only from the
            // catch below.
            return ModelListWrapper(listOf(info))
        } catch (e: Exception) {
            e.bio()
            return ModelListWrapper(null)
        }
    }

    // Value of ro.boot.warranty_bit from the getprop output, or 0 when absent or not a number.
    private fun getKnoxStatus(): Int {
        // Runs getprop and reads its whole output; readLines loads every line and map runs on all
        // of them before firstOrNull picks the first non-null value.
        val warrantyBit = try {
            // Each use block closes its stream or reader even when parsing throws.
            Runtime.getRuntime().exec("getprop").inputStream.use { input ->
                val found = InputStreamReader(input).use { streamReader ->
                    BufferedReader(streamReader).use { reader ->
                        reader.readLines()
                            .map { line ->
                                val m = knoxPattern.matcher(line)
                                if (m.find()) {
                                    val match = m.toMatchResult()
                                    // Group 1 is compared as the property name and group 2 taken
                                    // as its value; matches for any other property become null and
                                    // are skipped by firstOrNull.
                                    if (match.group(1) == "ro.boot.warranty_bit") {
                                        if (stateX * (oneValue() + stateX) % modulusA != 0) {
                                            stateX = twelveValue()
                                            stateY = twelveValue()
                                        }
                                        match.group(2)
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            }
                            .firstOrNull { it != null }
                    }
                }
                // The stateY comparison can fire only when stateY is nonzero, and it changes only
                // guard fields, never found.
                if ((addend + stateX) * stateX % modulusA != stateY) {
                    stateX = twelveValue()
                    stateY = twelveValue()
                }
                found
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException returns null without reporting; other failures go through bio
            // first.
            null
        } catch (e: Exception) {
            e.bio()
            null
        }
        // Missing or non-numeric values become 0; e.g. "1" gives 1, "abc" gives 0, null gives 0.
        return warrantyBit?.toIntOrNull() ?: 0
    }

    /**
     * Compiled once during object initialization and reused by every getKnoxStatus call.
     */
    private val knoxPattern = Pattern.compile("", 0)

    // Opaque-predicate state; it does not feed into the captured data.
    @JvmField
    var modulusA: Int = 2

    /**
     * Kept at 1 so that addend+stateX stays the successor of stateX in the parity checks.
     */
    @JvmField
    var addend: Int = 1

    @JvmField
    var stateX: Int = 0

    @JvmField
    var stateY: Int = 0

    /**
     * Property initializers above run first, so modulusA is 2 and addend 1 here. Trace: stateX 64,
     * 64*65 = 4160, 4160 % 2 = 0, skipped; (1+64)*64 % 2 = 0 equals stateY 0, skipped; init ends
     * with stateX 64 and stateY 0.
     */
    init {
        stateX = 64
        if (stateX * (addend + stateX) % modulusA != 0) {
            stateX = 73
            stateY = 87
        }
        if ((addend + stateX) * stateX % twoValue() != stateY) {
            stateX = 59
            stateY = 87
        }
    }

    /**
     * Constant helpers used only in the guard arithmetic.
     */
    @JvmStatic
    fun oneValue(): Int = 1

    @JvmStatic
    fun zeroValue(): Int = 0

    @JvmStatic
    fun twoValue(): Int = 2

    @JvmStatic
    fun twelveValue(): Int = 12
}
