/*
 * Reports whether Frida appears to be attached to the current process, answering only the
 * FRIDA_DETECTION value through the IDataSource getters. It first looks for two server files under
 * /data/local/tmp. It then reads this process's memory map through a cat subprocess and matches
 * the text against fixed names and the offsets list. Any match yields true. Exceptions in either
 * step go to bio() and the check carries on, so a failed step counts as not detected.
 */
package com.belnevio.sse.datacollection.sources

import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues
import com.belnevio.sse.datacollection.sources.values.FridaValues
import com.belnevio.sse.ext.bio
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object FridaSource : IDataSource {
    /**
     * Each entry is matched verbatim, leading and trailing spaces included, so it must appear as a
     * space-bounded run within the maps text.
     */
    private val offsets: List<String> = listOf(
        " 015bc000 fc:00 36658 ",
        " 01575000 fc:00 36658 ",
        " 00e03000 b3:1c 627095 ",
        " 00db3000 b3:1c 627095 ",
        " 01632000 fd:20 36804 ",
        " 015ab000 fd:20 36804 ",
        " 012ea000 fd:03 23093 ",
        " 0125c000 fd:03 23093 ",
        " 008b8000 fc:00 36664 ",
        " 00893000 fc:00 36664 ",
        " 0075d000 fd:03 21139 ",
        " 00717000 fd:03 21139 ",
        " 009c4000 fd:20 36732 ",
        " 00980000 fd:20 36732 ",
        " 00dea000 b3:1c 627094 ",
        " 00d94000 b3:1c 627094 ",
        " 015e8000 fc:00 36664 ",
        " 0159e000 fc:00 36664 ",
        " 01319000 fd:03 22183 ",
        " 0127f000 fd:03 22183 ",
        " 01649000 fd:20 36731 ",
        " 01649000 fd:20 36731 ",
        " 00df1000 b3:1c 627094 ",
        " 00d9b000 b3:1c 627094 ",
        " 015d9000 fc:00 36664 ",
        " 0158f000 fc:00 36664 ",
        " 0127f000 fd:03 22183 ",
        " 01631000 fd:20 36731 ",
        " 015a3000 fd:20 ",
        " 0131b000 fd:03 10957 ",
        " 00df2000 b3:1c 627094 ",
        " 00d9c000 b3:1c 627094 ",
        " 015db000 fc:00 36664 ",
        " 01591000 fc:00 36664 ",
        " 0131b000 fd:03 20931 ",
        " 01281000 fd:03 20931 ",
        " 01634000 fd:20 36731 ",
        " 015a6000 fd:20 36731 ",
        " 01282000 fd:04 351 ",
        " 0131c000 fd:04 351 ",
        " 015a7000 fd:20 36737 ",
        " 01635000 fd:20 36737 ",
        " 01592000 fc:00 36663 ",
        " 015dc000 fc:00 36663 ",
        " 00d9d000 b3:1c 627094 ",
        " 00df3000 b3:1c 627094 ",
        " 0127f000 fd:03 22940 ",
        " 01281000 fd:03 17170 ",
        " 0127f000 fd:03 22940 ",
        " 01319000 fd:03 22940 ",
        " 0131b000 fd:03 17170 ",
        " 01281000 fd:03 10957 ",
    )

    /**
     * Every value other than FRIDA_DETECTION gives null, and because T is erased, the Boolean is
     * cast to T without a runtime check.
     */
    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        return when (dataSourceValue) {
            FridaValues.FRIDA_DETECTION -> detectTampering() as? T
            else -> null
        }
    }

    override fun <T> get(dataSourceValue: IDataSourceValues): T {
        // Throws NullPointerException for any value that getOrNull maps to null.
        return getOrNull(dataSourceValue)!!
    }

    private fun detectTampering(): Boolean {
        try {
            // If either file exists, the method returns true without reading the maps.
            if (File("/data/local/tmp/frida-server").exists() || File("/data/local/tmp/re.frida.server").exists()) {
                return true
            }
        } catch (e: Exception) {
            e.bio()
        }

        val myPid = android.os.Process.myPid()
        // Keeps the result already computed if cleanup of the process fails afterwards
        var detected = false
        try {
            val process = Runtime.getRuntime().exec("cat /proc/$myPid/maps")
            InputStreamReader(process.inputStream).use { reader ->
                BufferedReader(reader).use { bufferedReader ->
                    val maps = bufferedReader.readText()
                    // The whole maps text is read into memory, then searched for either name or
                    // any offsets entry.
                    detected = (maps.contains("frida-agent") || maps.contains("frida-gadget")) ||
                        offsets.any { maps.contains(it) }
                }
            }
            // The result is already stored in detected, so an exception from waitFor or destroy
            // still returns it.
            process.waitFor()
            process.destroy()
        } catch (e: Exception) {
            e.bio()
        }

        return detected
    }
}
