package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.stripIsoControlChars
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.CheckExistsReqDependencies
import java.io.File
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {

    companion object

    /**
     * Initializes the SDK.
     *
     * @param accountGuid the GUID of the account; must not be null or empty.
     *
     * @param serverKeysMessage the server keys message; must not be null or empty.
     *
     * @param applicationId the identifier of the integrating application
     * (e.g. the Android application package name)
     *
     * @param advertisingId optional device specific identifier.
     *
     * @param checkInitParams whether the init parameters are validated before initializing.
     *
     */
    override suspend fun initialize(
        accountGuid: String?,
        serverKeysMessage: ByteArray?,
        applicationId: String?,
        advertisingId: String?,
        checkInitParams: Boolean
    ): InMobileResult<String> {
        Bio.trace()

        // A failed dependency check stops initialization only when it carries an error; a failure
        // without one lets initialization continue.
        var result = CheckExistsReqDependencies.checkSDKDependencies()
        if (!result.isSuccess && result.error != null) {
            return result
        }

        val fridaServerFile = File("/data/local/tmp/frida-server")
        val fridaServerFile2 = File(("/data/local/tmp/re.frida.server"))

        // If either file exists, the parameter checks are skipped, the SDK is marked uninitialized
        // and error 1110 is returned.
        if (!fridaServerFile.exists() && !fridaServerFile2.exists()) {


            // The account GUID is checked before the server keys, so when both are missing only
            // 1102 is reported.
            if (accountGuid.isNullOrEmpty()) {
                return InMobileResult.errorResult("MISSING_PARAMETER : ACCOUNT_GUID","1102", "AccountGUID is null or empty during initialize")
            }

            if (serverKeysMessage == null || serverKeysMessage.isEmpty()) {
                return InMobileResult.errorResult("MISSING_PARAMETER : SERVER_KEYS_MESSAGE","1103", "ServerKeysMessage is null or empty during initialize")
            }

            // The guard above ensures accountGuid is non-null here.
            val accountGuidTrim = accountGuid.stripIsoControlChars()!!
            val applicationIdTrim = applicationId.stripIsoControlChars()
            // The key bytes are decoded with the default charset, and leading and trailing
            // whitespace is removed.
            val serverKeysMessageTrim = String(serverKeysMessage).trim()

            // Init storage
            MMECore.getInstance().storage.initialize()

            if (checkInitParams) {
                val validationResult = validateSameInitParams(applicationIdTrim, accountGuidTrim, serverKeysMessageTrim)
                if (!validationResult.isSuccess) {
                    Bio.trace()
                    MMECore.getInstance().setInitialized(false)
                    return validationResult
                }
            }

            result = handleInit(applicationIdTrim, accountGuidTrim, serverKeysMessageTrim)
            // A failure without an error object is reported as 1106.
            if (!result.isSuccess) {
                MMECore.getInstance().setInitialized(false)
                if (result.error != null) {
                    return result
                }
                return InMobileResult.errorResult("INTERNAL_ERROR", "1106", "Internal error during initialize")
            }

            // Runs the remaining initialization work and waits for its result
            var initResult = InMobileResult<String>()
            q0_2.b {
                initResult = completeInitialization(advertisingId)
            }
            if (!initResult.isSuccess) {
                return initResult
            }

            Bio.trace()
            MMECore.getInstance().setInitialized(true)
            // The flag is true only for a stored "true", ignoring case; any other value gives
            // false.
            MMECore.getInstance().setRegistered( MMECore.getInstance().storage.getString(
                ColorBoxes.COLORBOX_GREY, "a_registeredState"
            ).toBoolean())
            return InMobileResult(true, "SUCCESS", null)
        }

        Bio.trace()
        MMECore.getInstance().setInitialized(false)
        return InMobileResult.errorResult("INITIALIZE_FAILED", "1110", "Initialize failed")
    }

}
