/*
 * Turns the result held by the root data source into a one-element RootModel list. captureModels
 * reads the ROOT value from the ROOT source. On success it converts the log through FlavorHelper,
 * and uses an empty RootModel when the log or the conversion is null. On failure, handleException
 * maps two exact error messages to a "COMPROMISED" model that carries version strings read from
 * the same source. Any other or null error gives an empty model.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.FlavorHelper
import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.RootModel
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.RootValues

object RootSnapshot : ISnapshot {
    override fun capture(): IDataModel {
        return captureModels()
    }

    override val snapshotType: Snapshots get() = Snapshots.ROOT

    fun captureModels(): ModelListWrapper<RootModel> {
        val dataSources = MMECore.getInstance().dataSources

        val rootSource = dataSources.get(DataSources.ROOT)
        // The non-null assertion makes capture throw NullPointerException if the source holds null
        // for ROOT.
        val rootResult = rootSource.get<InMobileResult<RootLog>?>(RootValues.ROOT)!!

        val rootModel = if (rootResult.isSuccess) {
            // A null log and a null FlavorHelper result both end in the default RootModel.
            val log = rootResult.result
            (log?.let { FlavorHelper.getRootModel(it) }) ?: RootModel()
        } else {
            val exception = rootResult.error
            handleException(exception, rootSource)
        }
        return ModelListWrapper(listOf(rootModel))
    }

    private fun handleException(
        exception: InMobileException?,
        rootSource: IDataSource
    ): RootModel {
        val resolvedException = exception
        // Matching is on the exact message text; a null exception skips the block and falls to the
        // default below.
        val rootModel: RootModel? = resolvedException?.let { exception ->
            when (exception.message) {
                "MISSING_ROOT_SIGNATURES" -> {
                    // A missing signature file is reported with reason "MISSING_SIGFILE"; the
                    // sigfile version alone is read through getOrNull.
                    RootModel(
                        "COMPROMISED",
                        "MISSING_SIGFILE",
                        rootSource.get(RootValues.SDK_VERSION) as String?,
                        rootSource.get(RootValues.ROOT_VERSION) as String?,
                        rootSource.getOrNull(RootValues.SIGFILE_VERSION) as String?
                    )
                }
                "SIGFILE_CORRUPT" -> {
                    // A corrupt signature file gets the same versions but reason
                    // "DECRYPTION_FAILURE".
                    RootModel(
                        "COMPROMISED",
                        "DECRYPTION_FAILURE",
                        rootSource.get(RootValues.SDK_VERSION) as String?,
                        rootSource.get(RootValues.ROOT_VERSION) as String?,
                        rootSource.getOrNull(RootValues.SIGFILE_VERSION) as String?
                    )
                }
                else -> RootModel()
            }
        }
        // This covers both a null exception and an unrecognised message.
        return rootModel ?: RootModel()
    }
}
