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
     * Throws NullPointerException for every value this source maps to null, such as SDK_VERSION.
     */
    override fun <T> get(dataSourceValue: IDataSourceValues): T {
        return getOrNull<T>(dataSourceValue)!!
    }

    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        return when (dataSourceValue) {
            RootValues.ROOT -> {
                @Suppress("UNCHECKED_CAST")
                getRootLog(false) as T
            }
            // DEEP_ROOT differs from ROOT only in also looking for hidden binaries.
            RootValues.DEEP_ROOT -> {
                @Suppress("UNCHECKED_CAST")
                getRootLog(true) as T
            }
            RootValues.SDK_VERSION -> {
                null
            }
            RootValues.ROOT_VERSION -> {
                null
            }
            RootValues.SIGFILE_VERSION -> {
                // The version is looked up but not returned.
                RootDetection.sigFileVersion
                null
            }
            else -> {
                null
            }
        }
    }

    /**
     * Detection failures come back as a result with success false and the exception, so only
     * errors other than InMobileException escape.
     */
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
