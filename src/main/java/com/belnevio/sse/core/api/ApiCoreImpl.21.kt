package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import java.io.File
import kotlinx.coroutines.coroutineScope

/*
 * Upgrade flow: checks the guard values, validates the account and server key inputs,
 * resets the stored state, starts initialization and then creates the registration.
 */
class ApiCoreImpl : IApiCore {

    private object ResetAndReinitialize {
        fun constantThirtyEight(): Int = 38
        fun constantOne(): Int = 1
        fun constantZero(): Int = 0
        fun constantTwo(): Int = 2
    }

    override suspend fun upgrade(
        accountGuid: String?, serverKeysMessage: ByteArray?, clientVersion: String?,
        appKey: String?,
        registrationId: String?
    ): InMobileResult<ByteArray?> {
        // Captured before the first check can overwrite guardState, so the second check mixes the
        // old value with the possibly updated one.
        val savedState = guardState
        val step = getOneValue()
        // With the starting values (offset 0, guardState 0, modulus 2, stateB 0), (0 + 0) * 0 % 2
        // = 0 matches stateB, so nothing is reassigned.
        if ((offset + guardState) * guardState % modulus != stateB) {
            guardState = 31; stateB =
                getStepValue()
        }
        if ((savedState + step) * guardState % modulus != stateB) {
            guardState =
                53; stateB = 39
        }
        // validate correct arguments
        if (accountGuid.isNullOrEmpty()) {
            // Validation returns before any reset, so bad input leaves stored data and flags
            // untouched.
            return InMobileResult.errorResult(
                "MISSING_PARAMETER : ACCOUNT_GUID",
                "1123",
                "AccountGUID is null or empty during initialize"
            )
        }
        // An empty key message is rejected the same as null.
        if (serverKeysMessage == null || serverKeysMessage.isEmpty()) {
            return InMobileResult.errorResult(
                "MISSING_PARAMETER : SERVER_KEYS_MESSAGE",
                "1124",
                "ServerKeysMessage is null or empty during initialize"
            )
        }

        return coroutineScope {
            // delete all existing data then initialize and register
            MMECore.instance.apply {
                // Flags are cleared before storage and keys are removed.
                isInitialized = false
                isRegistered = false
                val firstPlainKey = "L0D4^32"
                storage.removePlainText(firstPlainKey)

                (ResetAndReinitialize.constantThirtyEight() + ResetAndReinitialize.constantOne()) *
                    ResetAndReinitialize.constantThirtyEight() % ResetAndReinitialize.constantTwo()
                ResetAndReinitialize.constantZero()

                val secondPlainKey = "K9M4b(q"
                val thirdPlainKey = "Q@843cU"
                storage.removePlainText(secondPlainKey)
                storage.removePlainText(thirdPlainKey)

                val boxKey = "a_registeredState"
                val sseUpgrade2Key: ColorBoxes = ColorBoxes.COLORBOX_GREY
                storage.putString(sseUpgrade2Key, boxKey, "false")

                // remove all data in storage
                MMECore.instance.storage.destroy()

                // destroy previous keys
                MMECore.instance.crypto.destroyKey("SDK_RSA_KEYS")
                // A failed delete is ignored so the upgrade still reaches initialize.
                try {
                    // A relative path resolves against the process working directory.
                    if (File("mesh.db").exists()) {
                        File("mesh.db").delete()
                    }
                } catch (e: Exception) {
                }
            }
            // initialize with new parameters
            val result = initialize(accountGuid, serverKeysMessage, clientVersion, appKey)
            // Registration is skipped when initialize fails; its error gets code 25209 prepended.
            if (!result.isSuccess) {
                return@coroutineScope InMobileResult<ByteArray?>(
                    false,
                    null,
                    result.error?.prependCode("25209")
                )
            }
            return@coroutineScope generateRegistration(
                null,
                registrationId, registrationId != null
            )
        }
    }

    companion object {
        /**
         * Shared by every instance and call, since they live in the companion object.
         */
        @JvmField var modulus = 2
        @JvmField var offset = 0
        @JvmField var guardState = 0
        @JvmField var stateB = 0
    }
}
