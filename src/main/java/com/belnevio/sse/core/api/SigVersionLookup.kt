/*
 * Maps a name to its version value inside a success result. ROOT_SIG is read from RootDetection
 * and MW_SIG from the malware data source, while the two remote signature names and both
 * log-config names read plain-text storage keys. Any other name yields a MISSING_SIGFILE error.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.MalwareValues
import com.belnevio.sse.utilities.RootDetection

// Looks up the stored version of the requested signature file or log config.
internal suspend fun sigVersionLookup(name: String) =
    when (name) {
        "ROOT_SIG" -> {
            InMobileResult(true, RootDetection.sigFileVersion)
        }

        "MW_SIG" -> {
            // Unlike deltaPayloadBuilder, this value is returned without a cast, so its type is
            // whatever the malware source holds.
            InMobileResult(
                true,
                MMECore.getInstance().dataSources.get(DataSources.MALWARE)
                    .get(MalwareValues.SIGFILE_VERSION),
            )
        }

        "REMOTE_ROOT_SIG" -> {
            InMobileResult(true, MMECore.getInstance().storage.getPlainText("remoteRootSigVersion"))
        }

        "REMOTE_MW_SIG" -> {
            InMobileResult(true, MMECore.getInstance().storage.getPlainText("remoteMwSigVersion"))
        }

        "REMOTE_LOG_CONFIG" -> {
            InMobileResult(true, MMECore.getInstance().storage.getPlainText("remoteLogConfigVersion"))
        }

        "LOG_CONFIG" -> {
            InMobileResult(true, MMECore.getInstance().storage.getPlainText("logConfigListVersion"))
        }

        else -> {
            // Matching is exact and case-sensitive, so any unlisted spelling ends here with code
            // 1241.
            InMobileResult.errorResult(
                "MISSING_SIGFILE",
                "1241",
                "Could not find a valid sigfile",
            )
        }
    }
