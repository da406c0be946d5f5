package com.belnevio.sse.utilities

import android.content.pm.PackageManager
import android.os.Build
import app.payload.LongSequenceGenerator
import app.payload.StringDecryptor
import app.payload.XorShift128Random
import app.payload.Xoroshiro128Random
import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.core.MMECore
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object RootDetection {
    const val rootSDKVersion = "5.0.1"

    // Root Signature File version.
    val sigFileVersion: String = runBlocking {
        MMECore.instance.storage.getPlainText("rootSigListVersion") ?: ""
    }

    private class ProcessKiller(private val process: Process) : TimerTask() {
        override fun run() {
            process.destroy()
        }
    }


    // Executes a shell command and returns its output, or an empty string on error.
    private fun runCommand(command: String, lines: Int? = null): String {
        var res = ""
        val timer = Timer()
        try {
            // Start the system process for the shell command.
            val process = Runtime.getRuntime().exec(command)
            BufferedReader(InputStreamReader(process.inputStream)).use {
                // Be sure to terminate the process if the timer expires.
                val processKillerTask = ProcessKiller(process)
                timer.schedule(processKillerTask, 50)

                if (lines != null) {
                    var out = ""
                    for (lineNo in 1..lines) {
                        it.readLine()?.let { line -> out += line }
                    }
                    res = out.trim()
                } else {
                    res = it.readText().trim()
                }
                // Wait for it to terminate, destroy it, and deactivate the timer.
                process.waitFor()
                process.destroy()
                processKillerTask.cancel()
            }
        } catch (e: Exception) {
        }

        return res
    }

    // Opens the root signature list file, reads it into a string, and returns it.
    private suspend fun loadRootSigFile(): String {
        val result = MMECore.instance.storage.getSigfile("rootSigList")
        if (result.isNullOrEmpty()) {
            throw InMobileException(
                "MISSING_ROOT_SIGNATURES", "25256", "Root signature file is null or empty"
            )
        }
        return result
    }

    // Returns 'true' if any of the passed binary file names exist.
    private fun hasRootBinaries(
        findHidden: Boolean, binaries: List<String>
    ): Boolean {
        val pathMethod = Class.forName(
            StringDecryptor.decodeSimple(
                "",
                (Xoroshiro128Random.key() xor 0xde1d09e6.toInt()).toChar(),
                (Xoroshiro128Random.key() xor 0xde1d0972.toInt()).toChar()
            )
        ).getMethod(

            StringDecryptor.decodeSimple(
                "",
                (Xoroshiro128Random.key() xor 0xde1d0988.toInt()).toChar(),
                (XorShift128Random.key() xor 0x7c6a69e1).toChar()
            ),
            Class.forName(
                StringDecryptor.decode(

                    "",
                    (XorShift128Random.key() xor 0x7c6a6934).toChar(),
                    (Xoroshiro128Random.key() xor 0xde1d09ab.toInt()).toChar(),
                    (Xoroshiro128Random.key() xor 0xde1d0973.toInt()).toChar()
                )
            ),

            )
        val envPath = (try {
            pathMethod.invoke(null, "PATH")
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        var pathBins = envPath?.plus(":/data/local:/")
            ?: "/system/xbin:/system/bin:/sbin:/vendor/bin:/vendor/xbin:/system/sbin:/system/xbin:/odm/bin:/data/local:/"
        if (Build.TAGS == "test-keys")
            return true
        if (Build.TAGS == "dev-keys")
            return true

        // Need to split on colon the way the shell does (not comma).
        pathBins.split(":").forEach { path ->
            binaries.forEach Bins@{ bin ->
                val filename = if (path == "/") "$bin" else path + bin
                if (File(filename).exists()) {
                    return true
                }
            }
        }

        if (!findHidden)
            return false
        // Check for hidden root binaries in path directories.
        // Reference modification time of the system ls binary.
        val sv = File("/system/bin/ls")
        var time = sv.lastModified()

        pathBins.split(":").forEach { path ->
            val outString = runCommand("" + "$path")
            if (outString.isNotEmpty()) {
                outString.split("").forEach Bins@{ bin ->
                    if (!bin.contains("qcamera") && !bin.contains("qmiproxy") && !bin.contains("wifitest") && !bin.contains(
                            "app_process"
                        )
                    ) {           // General detection of false positives
                        var fullPth = "$path/$bin"
                        var st = File(fullPth)
                        // filter out non-files and system /bin binaries

                        var delta = time - st.lastModified()
                        if (st.isFile && st.length() > 10000 && delta != 0L) {
                            val outString = runCommand(fullPth + "", 3)
                            // checking packages belong to su
                            if (outString.isNotEmpty() && outString.contains("") || outString.contains(
                                    "SuperSU"
                                )
                            ) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }


    private fun findLaunchableRootApps(packages: HashSet<String>): MutableList<String> {
        val context = MMECore.instance.appContext
        val result = mutableListOf<String>()
        var pm = (try {
            Class.forName(
                StringDecryptor.decode(
                    "",
                    (LongSequenceGenerator.key() xor 0x373f92ae).toChar(),
                    (XorShift128Random.key() xor 0x7c6a6956).toChar(),
                    (Xoroshiro128Random.key() xor 0xde1d0977.toInt()).toChar()
                )
            ).getMethod(
                StringDecryptor.decodeSimple(

                    "",
                    (Xoroshiro128Random.key() xor 0xde1d0950.toInt()).toChar(),
                    (LongSequenceGenerator.key() xor 0x373f923d).toChar()
                )
            ).invoke(context)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as PackageManager
        for (packageName in packages) {
            // For each package installed on the device whose package name is in the signature file:
            var pkg = pm.getLaunchIntentForPackage(packageName) ?: continue

            // Skip packages whose launch intent resolves to no activity.
            val permAll = PackageManager.MATCH_DEFAULT_ONLY
            val resolveInfo = pm.queryIntentActivities(pkg, permAll)
            if (resolveInfo.isEmpty()) continue

            // Use the package name of the activity that resolves the launch intent.
            val realPackageName = resolveInfo[0].activityInfo.applicationInfo.packageName
            result.add(realPackageName)
        }

        return result
    }

    private fun getRootStatus(findIndicators: Boolean): String {
        val supolicyVal = runCommand("getprop supolicy.loaded")
        var foundMask = false
        // Look for the mask.
        val maskFile = File("sbin/supersu/suhide/suhide")
        if (maskFile.exists() || runCommand("pm list packages -e suhide") == "eu.chainfire.suhide") {
            foundMask = true
        }

        if (supolicyVal != "1" && findIndicators == false) {
            return if (foundMask) "DEVICE_ROOTED_WITH_CLOAK" else "DEVICE_NOT_ROOTED"
        }

        return if (foundMask) {
            "DEVICE_ROOTED_WITH_CLOAK"
        } else "DEVICE_ROOTED"

    }

    @Throws(InMobileException::class)
    suspend fun getRootDetectionLog(detectHiddenBinaries: Boolean): RootLog {
        // Get root signature list.
        val sigFile = loadRootSigFile()

        val binList = mutableListOf<String>()
        val rootAppSet = HashSet<String>()
        val rootCloakSet = HashSet<String>()

        var result: RootLog


        try {
            val jObj = JSONObject(sigFile)
            val hashes = jObj.getJSONArray("entry")
            val binObj = hashes.getJSONObject(0).getJSONArray("")
            val cloakObj = hashes.getJSONObject(1).getJSONArray("hiders")
            val apkObj = hashes.getJSONObject(2).getJSONArray("related_apps")

            val binCount = binObj.length()
            val cloakCount = cloakObj.length()
            val apkCount = apkObj.length()

            // Load the package name and binary name arrays from signature list JSON.
            for (x1 in 0 until binCount) {
                val names = binObj.getJSONObject(x1).names() ?: continue
                for (x2 in 0 until names.length()) {
                    // Put the binary names in one array, and package names in another.
                    val name = names.getString(x2)
                    if (name.startsWith("/")) {
                        if (name != ("/") && !name.startsWith("//") && (name.length < 32)) {
                            binList.add(name)
                        }
                    } else {
                        rootAppSet.add(name)
                    }
                }
            }

            for (x1 in 0 until cloakCount) {
                // get the list of packages from the "hiders" section of the signature file.
                val names = cloakObj.getJSONObject(x1).names() ?: continue
                for (x2 in 0 until names.length()) {
                    rootCloakSet.add(names.getString(x2))
                }
            }

            for (x1 in 0 until apkCount) {
                // get the list of packages from the "related_apps" section of the signature file.
                val names = apkObj.getJSONObject(x1).names() ?: continue
                for (x2 in 0 until names.length()) {
                    rootAppSet.add(names.getString(x2))
                }
            }

            // If there were no binaries listed in the signature file, add defaults.
            if (binList.isEmpty()) {
                binList.addAll(
                    listOf(
                        "", "/daemonsu", "/amphoras", "/sugote", "", "/suhappy", "/supolicy"
                    )
                )
            }

            var rootApps: MutableList<String>?
            var rootCloaks: List<String>?

            // Look for apps on the device whose package name matches those in the signature file.
            try {
                rootApps = findLaunchableRootApps(rootAppSet)
                rootCloaks = findLaunchableRootApps(rootCloakSet)
                rootApps.addAll(rootCloaks)
            } catch (ex: Exception) {
                rootApps = null
                rootCloaks = null
            }

            var rootStatus: String
            var reason: String
            try {
                // Look for root binary files installed in bin paths.
                var binaryFound: Boolean
                binaryFound =
                    hasRootBinaries(detectHiddenBinaries, binList)


                val rootDetected = getRootStatus(binaryFound)

                // Signature matches take precedence over the shell-based status.
                rootStatus = if (binaryFound && !rootCloaks.isNullOrEmpty()) {
                    "DEVICE_ROOTED_WITH_CLOAK"
                } else if (binaryFound) {
                    "DEVICE_ROOTED"
                } else if (!rootCloaks.isNullOrEmpty()) {
                    "ROOT_CLOAKER_DETECTED"
                } else if (!rootApps.isNullOrEmpty()) {
                    "ROOT_APPLICATIONS_INSTALLED"
                } else {
                    rootDetected
                }

                reason = "NO_ERROR"
            } catch (e: Exception) {
                rootStatus = "COMPROMISED"
                reason = if ("TAMPER_DETECTED" == e.localizedMessage) "TAMPER_DETECTED" else "INTERNAL_ERROR"
            }

            val version = MMECore.instance.storage.getPlainText("rootSigListVersion", "")
            result = RootLog(rootSDKVersion, rootSDKVersion, version)
            result.rootStatus = rootStatus
            result.rootReasonCode = reason
            result.rootList = rootApps?.toList() ?: emptyList()
        } catch (e: Exception) {
            throw InMobileException(
                "SIGFILE_CORRUPT", "25257", "Root signature file is corrupt"
            )
        }
        return result
    }
}
