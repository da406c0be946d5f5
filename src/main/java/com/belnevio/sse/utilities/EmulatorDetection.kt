package com.belnevio.sse.utilities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

import com.belnevio.MMEUtilities
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.EmulatorData

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Locale

import kotlinx.coroutines.coroutineScope

import app.payload.u3b2u3b2u3bau3b2u3b2u3b2u3ba
import app.payload.u3b9u3b9u3b9u3c9u3b9u3b9u3b9
import app.payload.u3b9u3b9u3c9u3b9u3b9u3b9u3b9
import app.payload.u3b9u3c9u3c9u3b9u3b9u3b9u3b9

@Suppress("SpellCheckingInspection")
object EmulatorDetection {

    private var emulatorData: EmulatorData? = null

    suspend fun getEmulatorData(application: Context): EmulatorData {
        return coroutineScope {
            if (emulatorData == null) {
                emulatorData = EmulatorData()
                emulatorData?.emulatorScore = generateEmulatorDetection(application)
            }
            emulatorData!!
        }
    }

    private fun generateEmulatorDetection(context: Context): Int {
        var score = 0
        try {
            // Files Count
            score += countNoxFiles()

            // Network Interface Check
            score += countEmulatorNetworkInterfaces()

            // Device Fingerprint
            score += checkFingerprint()

        } catch (e: Exception) {
            return -1
        }

        try {
            // Build Properties
            score += checkModel()
            score += checkProduct()
            score += checkBrand()
            score += checkBoard()
            score += checkBootloader()
            score += checkDevice()
            score += checkManufacturer()
            score += checkHardwareProperties()
        } catch (e: Exception) {
            return -1
        }

        try {
            // Telephony
            score += checkTelephony(context)

            // Emulator Launchers
            score += checkEmulatorLaunchers(context)

            // Wifi Detection
            score += checkWifiSsid(context)
            score += 0

            if (score > 0) {
                score += checkRadioVersion()
                score += checkCpuVendor()
            }
        } catch (e: Exception) {
            return -1
        }

        return score
    }

    private fun checkFingerprint(): Int {
        val fingerprint: String = Build.FINGERPRINT

        var count = 0
        if (fingerprint.startsWith("generic")) count++
        if (fingerprint.startsWith("unknown")) count++
        if (fingerprint.startsWith("chromium")) count++

        return count
    }

    private fun countNoxFiles(): Int {
        var count = 0
        try {
            val file = File("")
            val file1 = File("/proc/sys/net/ipv4/tcp_syncookies")
            if (file.exists()) count++
            if (file1.exists()) count++

            val noxFiles = arrayOf(
                "fstab.nox",
                "",
                "",
                "storage/emulated/0/Android/data/com.estrongs.android.pop/recomm/setting.download.tmp.tmp"
            )

            for (filePath in noxFiles) {
                filePath?.let {
                    val f = File(it)
                    if (f.exists()) {
                        emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
                        count++
                    }
                }
            }

        } catch (e: Exception) {
            e.bio()
        }
        return count
    }

    private fun checkModel(): Int {
        val model: String = Build.MODEL

        var count = 0
        if (model.contains("google_sdk")) count++
        if (model.contains("Emulator")) count++
        if (model.contains("Android SDK built for x86") || model.contains("sdk_gphone_x86")) {
            emulatorData?.emulatorType = EmulatorData.EmulatorType.ANDROID_STUDIO
            count++
        }
        if (model.contains("Chrome")) count++

        val modelLower = model.lowercase(Locale.getDefault())
        if (modelLower.contains("")) count++

        return count
    }

    private fun checkRadioVersion(): Int {
        return if (Build.getRadioVersion().isNullOrEmpty()) 1 else 0
    }

    private fun checkBoard(): Int {
        val board: String = Build.BOARD
        val lowerBoard = board.lowercase(Locale.getDefault())
        return if (lowerBoard.contains("")) {
            emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
            1
        } else {
            0
        }
    }

    private fun checkBootloader(): Int {
        val bootloader: String = Build.BOOTLOADER
        val lowerBootloader = bootloader.lowercase(Locale.getDefault())
        return if (lowerBootloader.contains("")) {
            emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
            1
        } else {
            0
        }
    }

    private fun checkBrand(): Int {
        val brand: String = Build.BRAND

        var count = 0
        if (brand.contains("chromium")) count++
        if (brand.startsWith("generic")) count++

        return count
    }

    private fun checkDevice(): Int {
        val device: String = Build.DEVICE
        return if (device.startsWith("generic")) 1 else 0
    }

    private fun checkHardwareProperties(): Int {
        var score = 0
        val exec: Process
        var reader: BufferedReader? = null

        try {
            exec = Runtime.getRuntime().exec("getprop")
            reader = BufferedReader(InputStreamReader(exec.inputStream))
            var line: String
            val hardware = Build.HARDWARE

            if (hardware.contains("goldfish")) score++
            if (hardware.contains("")) score++

            val upperhardware = hardware.lowercase(Locale.getDefault())
            if (upperhardware.contains("")) {
                emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
                score++
            }

            while (reader.readLine().also { line = it } != null) {
                if (line.contains("") || line.contains("net.eth0.dns1")
                    || line.contains("init.svc.console") || line.contains("ro.radio.use-ppp")) {
                    score++
                } else if (line.uppercase(Locale.ENGLISH).contains("GENYMOTION") ||
                    line.uppercase(Locale.ENGLISH).contains("GENYD")) {
                    emulatorData?.emulatorType = EmulatorData.EmulatorType.GENYMOTION
                    score++
                } else if (line.contains("rild.libpath")) {
                    if (line.contains("/system/lib/libreference-ril.so")) {
                        score++
                    }
                } else if (line.contains("ro.hardware")) {
                    if (line.uppercase(Locale.ENGLISH).contains("GOLDFISH")) {
                        score++
                    }
                } else if (line.contains("ro.build.type")) {
                    if (line.contains("userdebug")) {
                        score++
                    }
                    if (line.contains("")) {
                        score++
                    }
                }
            }

            try {
                reader.close()
            } catch (e: IOException) {
                e.bio()
            }
            try {
                exec.destroy()
            } catch (e: Exception) {
            }
            return score
        } catch (e: Throwable) {
            try {
                reader?.close()
            } catch (closeError: IOException) {
                closeError.bio()
            }
            // exceptions end the scan with the score so far, errors are passed on
            if (e !is Exception) throw e
        }

        return score
    }

    private fun checkProduct(): Int {
        val product: String = Build.PRODUCT

        var count = 0
        if (product.contains("")) count++
        if (product.contains("sdk")) count++
        if (product.contains("google_sdk")) count++
        if (product.contains("sdk_x86")) count++
        if (product.contains("")) count++

        val productLower = product.lowercase(Locale.getDefault())
        if (productLower.contains("")) {
            emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
            count++
        }
        return count
    }

    private fun checkCpuVendor(): Int {
        var vendorFound = 0
        try {
            val cpuInfoFile = File("/proc/cpuinfo")

            if (cpuInfoFile.exists()) {
                val reader = BufferedReader(FileReader(cpuInfoFile))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    if (line!!.contains("GenuineIntel") || line!!.contains("AuthenticAMD")) {
                        vendorFound = 1
                        reader.close()
                        return vendorFound
                    }
                }
                reader.close()
            }
        } catch (e: Exception) {
            // an unreadable cpuinfo keeps the result found so far
        }

        return vendorFound
    }

    private fun checkManufacturer(): Int {
        val manufacturer: String = Build.MANUFACTURER
        var count = 0

        if (manufacturer.contains("Genymotion")) {
            emulatorData?.emulatorType = EmulatorData.EmulatorType.GENYMOTION
            count++
        }
        if (manufacturer.contains("chromium")) count++
        return count
    }

    private fun countEmulatorNetworkInterfaces(): Int {
        var count = 0
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val interfaceName = networkInterface.name
                if (interfaceName.contains("")) count++
            }
        } catch (e: Exception) {
            // keep the interfaces counted so far
        }
        return count
    }

    private fun checkWifiSsid(context: Context): Int {
        var count = 0
        if (MMEUtilities.isPermissionEnabled(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            try {
                val wifiManager = context.applicationContext?.
                getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val wifiInfo: WifiInfo? = wifiManager?.connectionInfo
                if (wifiInfo?.ssid == "\"BlueStacks\"") {
                    emulatorData?.emulatorType = EmulatorData.EmulatorType.BLUE_STACKS
                    count++
                }
                if (wifiInfo?.ssid == "") {
                    emulatorData?.emulatorType =
                        EmulatorData.EmulatorType.NOX_PLAYER
                    count++
                }
            } catch (e: Exception) {
                e.bio()
            }
        }
        return count
    }

    private fun checkEmulatorLaunchers(context: Context): Int {
        var count = 0
        val emulatorPackages: MutableList<String?> = ArrayList()
        emulatorPackages.add("com.google.android.launcher.layouts.genymotion")
        emulatorPackages.add("com.vphone.launcher")
        emulatorPackages.add("com.bignox.app")
        emulatorPackages.add("com.bignox.appcenter")
        emulatorPackages.add("")
        emulatorPackages.add("com.bluestacks")
        emulatorPackages.add("com.bluestacks.home")
        emulatorPackages.add("com.bluestacks.appmart")
        emulatorPackages.add("com.bluestacks.gamepophome")
        emulatorPackages.add("com.bluestacks.filemanager")

        val contextClass = Class.forName(
            u3b2u3b2u3bau3b2u3b2u3b2u3ba.ЏЏ040FЏЏ040FЏ(
                "",
                (u3b9u3b9u3b9u3c9u3b9u3b9u3b9.ЍЍ040DЍ040DЍ040D() xor 0x373f920d).toChar(),
                (u3b9u3b9u3c9u3b9u3b9u3b9u3b9.ЍЍ040D040DЍЍ040D() xor 0x7c6a69ee).toChar()
            )
        )
        val getPackageManager = contextClass.getMethod(
            u3b2u3b2u3bau3b2u3b2u3b2u3ba.Џ040F040FЏЏ040FЏ(
                "",
                (u3b9u3b9u3b9u3c9u3b9u3b9u3b9.ЍЍ040DЍ040DЍ040D() xor 0x373f92d8).toChar(),
                (u3b9u3c9u3c9u3b9u3b9u3b9u3b9.Ѝ040DЍ040D040DЍ040D() xor 0xde1d091b.toInt()).toChar(),
                (u3b9u3b9u3b9u3c9u3b9u3b9u3b9.ЍЍ040DЍ040DЍ040D() xor 0x373f923f).toChar()
            )
        )
        val packageManagerInstance: Any?

        try {
            packageManagerInstance = try {
                getPackageManager.invoke(context)
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        } catch (e: Exception) {
            return 0
        }
        val result = packageManagerInstance as PackageManager

        try {
            for (pkg in emulatorPackages) {
                val intent = result.getLaunchIntentForPackage(pkg!!) ?: continue
                val list = result.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.isNotEmpty()) {
                    if (pkg.contains("genymotion")) {
                        emulatorData?.emulatorType = EmulatorData.EmulatorType.GENYMOTION
                    } else if (pkg.contains("com.vphone.launcher")||pkg.contains("")) {
                        emulatorData?.emulatorType = EmulatorData.EmulatorType.NOX_PLAYER
                    } else if (pkg.contains("bluestacks")) {
                        emulatorData?.emulatorType = EmulatorData.EmulatorType.BLUE_STACKS
                    }
                    count++
                }
            }
        } catch (e: Exception) {
            // keep the launchers counted so far
        }
        return count
    }

    private fun checkTelephony(context: Context): Int {
        var count = 0
        try {
            if (MMEUtilities.isPermissionEnabled(context, Manifest.permission.READ_PHONE_STATE)) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val deviceId = telephonyManager.deviceId
                    if (deviceId == "000000000000000") count++
                    if (telephonyManager.subscriberId == "") count++
                }
                var match = false
                try {
                    val number: String? = telephonyManager.line1Number
                    if (number != null && number.startsWith("")) count++
                    val vmNumber = telephonyManager.voiceMailNumber
                    match = vmNumber != null && vmNumber.contains("")
                } catch (e: Exception) {
                    return count
                }
                if (match) count++
            }
        } catch (e: Exception) {
            // keep the checks counted so far
        }
        return count
    }
}
