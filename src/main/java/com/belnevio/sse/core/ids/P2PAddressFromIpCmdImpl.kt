/*
 * Derives a device identifier from the MAC address of the p2p0 interface by running a shell
 * pipeline over `ip -o link` output. readMacFromShell runs the command, reads its output, waits
 * for the process and accepts the trimmed text only if it is exactly one MAC address. Any failure
 * yields null. id and idOrNull store a successful read in cachedMacAddress, which the cache
 * variants return first before falling back to a fresh read.
 */
package com.belnevio.sse.core.ids

import com.belnevio.sse.ext.bio
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Reads the MAC address of the p2p0 interface from the output of the `ip` command,
 * run through /bin/sh.
 */
object P2PAddressFromIpCmdImpl : IDeviceId {

    private var cachedMacAddress: String? = null

    /**
     * Six two-digit hex groups must share one separator through the backreference, so
     * "aa:bb:cc:dd:ee:ff" matches, but mixed separators, one-digit groups or two addresses on
     * separate lines do not.
     */
    private val macAddressPattern =
        "^(?:[[a-fA-F0-9]]{2}([-:]))(?:[[a-fA-F0-9]]{2}\\1){4}[[a-fA-F0-9]]{2}\$".toRegex()

    /**
     * The last grep drops the broadcast address that `ip -o link` prints after the interface's own
     * address.
     */
    private val shellCommand: Array<String> =
        arrayOf(
        "/bin/sh",
        "-c",
        "ip -o link | grep -e p2p0 | grep -Eo '([[:xdigit:]]{1,2}[:-]){5}[[:xdigit:]]{1,2}' | grep -v ff:ff:ff:ff:ff:ff"
    )

    private fun readMacFromShell(): String? {
        return try {
            val shellFile: File = File("/bin/sh")
            if (!shellFile.exists() || !shellFile.canExecute())
                return null

            val process = Runtime.getRuntime().exec(shellCommand)
            val response = try {
                InputStreamReader(process.inputStream).use { inputStreamReader ->
                    BufferedReader(inputStreamReader).use {
                        val text = it.readText().trim()
                        // Output is read to the end before waiting, so the child cannot stall on a
                        // full output pipe.
                        process.waitFor()
                        if (text.matches(macAddressPattern)) text else null
                    }
                }
            } catch (e: Exception) {
                e.bio()
                null
            }

            // The process is destroyed whether or not reading its output succeeded.
            process.destroy()

            response
        } catch (e: Exception) {
            e.bio()
            null
        }
    }

    private const val storageKeyValue: String = "a_p2pOS"
    override val storageKey: String get() {
        return storageKeyValue
    }

    override fun id(): String {
        return readMacFromShell()?.also {
            cachedMacAddress = it
        } ?: ""
    }

    override fun idFromCache(): String {
        // When nothing is cached, a failed read returns "" and leaves the cache null, so the next
        // call tries again.
        return cachedMacAddress ?: id()
    }

    override fun idFromCacheOrNull(): String? {
        return cachedMacAddress ?: idOrNull()
    }

    override fun idOrNull(): String? {
        return readMacFromShell()?.also {
            cachedMacAddress = it
        }
    }

    // Guard state checked once during initialization.
    var guardStateA = constantOne() + 42
    var guardStateB = constantZero()
    var guardDivisor = constantTwo()
    var guardOffset = constantOne()
    init {
        if ((guardStateA + constantOne()) * guardStateA % guardDivisor != guardStateB) {
            guardStateA = constantSixtySeven()
            guardStateB = constantSixtySeven()
        }
    }

    fun constantOne(): Int {
        return 1
    }

    fun constantZero(): Int {
        return 0
    }

    fun constantSixtySeven(): Int {
        return 67
    }

    fun constantTwo(): Int {
        return 2
    }
}
