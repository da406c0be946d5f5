package com.belnevio.sse.datacollection.snapshots

import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.RootModel
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.RootValues

/**
 * Provides the "deep root" detection report, including the root
 * status, reason code, versions and the root reason list.
 */
internal object DeepRootSnapshot: ISnapshot {

    /**
     * Handles the case where root detection itself failed.
     * Maps known [InMobileException] reasons to a compromised
     * status and provides fallback data from the data source.
     *
     * @param exception the exception returned by root detection logic
     * @param rootSource the data source used to fetch fallback values
     * @return a [RootModel] representing the failure/compromise state,
     * or an empty [RootModel] for unknown or missing exceptions.
     */
    private fun handleException(exception:InMobileException?, rootSource: IDataSource): RootModel {
        // A null exception or any message other than the two listed falls to the empty model
        // below, so unknown failures carry no status.
        return when(exception?.message){
            "MISSING_ROOT_SIGNATURES"->{
                // SDK and root versions are read with the plain lookup and cast to String. The
                // sigfile version goes through getOrNull, since it may be absent when the
                // signature file is missing or unreadable.
                RootModel(
                    rootStatus = "COMPROMISED",
                    rootReasonCode = "MISSING_SIGFILE",
                    sdkVersion = rootSource[RootValues.SDK_VERSION] as String,
                    rootVersion = rootSource[RootValues.ROOT_VERSION] as String,
                    sigFileVersion = rootSource.getOrNull(RootValues.SIGFILE_VERSION) as String?
                )
            }
            "SIGFILE_CORRUPT"->{
                RootModel(
                    rootStatus = "COMPROMISED",
                    rootReasonCode = "DECRYPTION_FAILURE",
                    sdkVersion = rootSource[RootValues.SDK_VERSION] as String,
                    rootVersion = rootSource[RootValues.ROOT_VERSION] as String,
                    sigFileVersion = rootSource.getOrNull(RootValues.SIGFILE_VERSION) as String?
                )
            }
            else->{
                RootModel()
            }
        }
    }

    /**
     * Captures the device's deep root status and wraps it in a [ModelListWrapper].
     * If root detection fails at the data source level, this method delegates
     * to [handleException] to construct a fallback model.
     *
     * @return a [ModelListWrapper] containing a single [RootModel]
     *
     * @suppress
     */
    @Suppress("DEPRECATION")
    override fun capture(): ModelListWrapper<RootModel> {
        var rootModel:RootModel? = null

        val rootSource = MMECore.instance.dataSources[DataSources.ROOT]
        val result = rootSource[RootValues.DEEP_ROOT] as InMobileResult<RootLog>
        if (result.isSuccess) {
            val resultModel = result.result
            // A successful result with no payload leaves rootModel null, which becomes an empty
            // RootModel when it is wrapped.
            rootModel = if (resultModel != null) {
                RootModel(
                    rootStatus = resultModel.rootStatus,
                    rootReasonCode = resultModel.rootReasonCode,
                    sdkVersion = resultModel.sdkVersion,
                    rootVersion = resultModel.rootVersion,
                    sigFileVersion = resultModel.sigFileVersion,
                    rootList = resultModel.rootList
                )
            } else {
                null
            }
        } else {
            // Failure goes through handleException, so a recognised signature-file error still
            // reports a COMPROMISED status.
            rootModel = handleException(result.error,rootSource)
        }
        // The wrapper always holds exactly one element; a null model is replaced by an empty
        // RootModel.
        return ModelListWrapper(listOf(rootModel?:RootModel()))
    }

    /** @suppress */
    override val snapshotType: Snapshots get() {
        return Snapshots.ROOT_DEEP
    }
}
