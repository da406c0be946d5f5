/*
 * Answers data-collection queries for root values: getOrNull maps each RootValues key to a root
 * detection log or a RootDetection version field, and get requires a non-null answer. Logs are
 * computed on each request, blocking the caller until the suspending detector returns.
 */
package com.belnevio.sse.datacollection.sources

import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues
import com.belnevio.sse.datacollection.sources.values.RootValues
import com.belnevio.sse.ext.bio
import com.belnevio.sse.utilities.RootDetection
import kotlinx.coroutines.runBlocking

internal object RootSource : IDataSource {

    /**
     * Throws NullPointerException for a value this source doesn't hold.
     */
    override fun <T> get(dataSourceValue: IDataSourceValues): T {
        // Keys outside the RootValues cases give null from getOrNull, so they end up as an
        // exception here.
        return getOrNull<T>(dataSourceValue)!!
    }

    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        return when (dataSourceValue) {
            RootValues.ROOT -> {
                @Suppress("UNCHECKED_CAST")
                getRootLog(false) as T
            }
            // Same log as ROOT, with hidden binary detection turned on.
            RootValues.DEEP_ROOT -> {
                @Suppress("UNCHECKED_CAST")
                getRootLog(true) as T
            }
            // The versions a root log carries.
            RootValues.SDK_VERSION, RootValues.ROOT_VERSION -> {
                @Suppress("UNCHECKED_CAST")
                RootDetection.rootSDKVersion as T
            }
            RootValues.SIGFILE_VERSION -> {
                @Suppress("UNCHECKED_CAST")
                RootDetection.sigFileVersion as T
            }
            else -> {
                null
            }
        }
    }

    private fun getRootLog(detectHiddenBinaries: Boolean): InMobileResult<RootLog> {
        return try {
            InMobileResult(
                true,
                runBlocking {
                    RootDetection.getRootDetectionLog(detectHiddenBinaries)
                }
            )
        } catch (e: InMobileException) {
            e.bio()
            InMobileResult(false, null, e)
        }
    }
}
