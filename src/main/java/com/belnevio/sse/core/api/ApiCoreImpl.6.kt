package com.belnevio.sse.core.api

import android.content.pm.PackageManager
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.ServerKeys
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {

    internal suspend fun saveAdvertisingId(advertisingId: String?) {
        Bio.trace()
        val storage = MMECore.Companion.instance.storage
        // A null id clears any stored value, so a stale id is not kept.
        if (advertisingId == null) {
            Bio.trace()
            storage.remove(ColorBoxes.COLORBOX_GREY, "a_advertId")
        } else {
            Bio.trace()
            storage.putString(
                ColorBoxes.COLORBOX_GREY,
                "a_advertId",
                advertisingId
            )
        }
    }

    // Fails when any of the given init parameters differs from the stored one.
    private suspend fun validateSameInitParams(
        applicationId: String?,
        accountGuid: String?,
        keyName: String?
    ): InMobileResult<String> {
        Bio.trace()
        val storage = MMECore.Companion.instance.storage
        val errInitParamChanged = "INIT_PARAMETER_CHANGED_ERROR"
        // Unlike the two checks below, a null applicationId becomes "null" and the stored lookup
        // also defaults to "null", so a null id passes when no id was stored.
        if ((applicationId ?: "null") != storage.getPlainText("L0D4^32", "null")) {
            return InMobileResult.errorResult(
                errInitParamChanged,
                "1108",
                "Parameters changed since last initialize"
            )
        }
        if (accountGuid != storage.getPlainText("K9M4b(q")) {
            return InMobileResult.errorResult(
                errInitParamChanged,
                "1108",
                "Parameters changed since last initialize"
            )
        }
        if (keyName != storage.getPlainText("Q@843cU")) {
            return InMobileResult.errorResult(
                errInitParamChanged,
                "1108",
                "Parameters changed since last initialize"
            )
        }
        Bio.trace()
        return InMobileResult(true)
    }

    private suspend fun handleInit(
        applicationId: String?,
        accountGuid: String?,
        serverKeysJson: String?
    ): InMobileResult<String> {
        Bio.trace()
        var keys: ServerKeys? = null
        val errStr = "INTERNAL_ERROR"
        try {
            keys = MMECore.Companion.instance.serializer
                .deserialize(serverKeysJson, ServerKeys::class.java)
        } catch (ignored: PackageManager.NameNotFoundException) {
        } catch (ex: Exception) {
            ex.bio()
        }
        if (keys == null) {
            return InMobileResult.errorResult(
                errStr,
                "1511",
                "ServerKeyMessage is invalid"
            )
        }
        Bio.trace()
        val success = verifyServerKeys(keys).isSuccess
        Bio.trace()
        if (!success) {
            // 1512 marks keys that parsed but failed verification, while 1511 marks keys that
            // could not be parsed.
            return InMobileResult.errorResult(
                errStr,
                "1512",
                "ServerKeyMessage is invalid"
            )
        }

        // KeySetupTask is reached only after the keys parse and verify.
        q0_2.b(
            KeySetupTask(
                MMECore.Companion.instance.storage,
                applicationId,
                accountGuid,
                serverKeysJson,
                keys
            )
        )
        Bio.trace()
        return InMobileResult(true)
    }


}
