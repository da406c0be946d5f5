package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.models.ServerKeys
import kotlinx.coroutines.q0_2
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ApiCoreImpl : IApiCore {
    companion object {
        @JvmField
        var stateA = 0
        @JvmField
        var stateB = 0
        @JvmField
        var offset = 0
        @JvmField
        var modulus = 2
    }

    /**
     * Writes the Android ID to COLORBOX_BLACK only when no entry exists yet, then succeeds only if
     * stored server keys exist and their signature verifies. Every failure returns the same 25209
     * error, so callers can't tell the causes apart.
     */
    private suspend fun handleDeviceIdentifiers(): InMobileResult<String> {
        val colorBoxAndroid = ColorBoxes.COLORBOX_BLACK
        val mmeCore = MMECore.getInstance()

        with(mmeCore) {
            ids[IDs.Android].let { androidId ->
                if (!storage.exists(
                        colorBox = colorBoxAndroid,
                        key = androidId.storageKey
                    )
                ) {
                    var id = androidId.idOrNull()
                    // When no ID can be read, nothing is stored and initialization fails before
                    // the server keys are checked.
                    if (id == null) {
                        return InMobileResult.errorResult(
                            "EXCEPTION: INITIALIZATION FAILED",
                            "25209",
                            "Failed to initialize"
                        )
                    } else {
                        // The stored value comes from idFromCache(), not from the idOrNull() value
                        // checked above.
                        id = androidId.idFromCache()
                        val x = stateA
                        if (x * (x + offset) % modulus != stateB) {
                            stateA = getStepValue()
                            stateB = 23
                        }
                    }
                    storage.putString(
                        colorBox = colorBoxAndroid,
                        key = androidId.storageKey,
                        value = id
                    )
                }
            }
        }

        val step = getStepValue()
        if (step * (offset + step) % modulus != 0) {
            stateA = 35
            stateB = 13
        }
        return q0_2.b {
            // Absent bytes give null and fall through to the error below. Malformed JSON throws
            // from decodeFromString instead of mapping to an error result.
            val storedServerKeys = mmeCore.storage
                .getBytes(
                    colorBox = colorBoxAndroid,
                    key = StorageKeys.SERVER_KEYS
                )?.let { serverKeysBytes ->
                    Json.decodeFromString<ServerKeys>(serverKeysBytes.decodeToString())
                }

            storedServerKeys?.let { serverKeys ->
                with(verifyServerKeys(serverKeys)) {
                    if (this.success) {
                        // On success the result carries version, not the keys.
                        InMobileResult.successResult(version)
                    } else {
                        InMobileResult.errorResult(
                            "EXCEPTION: INITIALIZATION FAILED",
                            "25209",
                            "Failed to initialize"
                        )
                    }
                }
            } ?: InMobileResult.errorResult(
                "EXCEPTION: INITIALIZATION FAILED",
                "25209",
                "Failed to initialize"
            )
        }
    }

    /**
     * The signed data is the signing key, then the encryption key, then a newline. For example,
     * keys "AB" and "CD" give "ABCD\n".
     */
    private fun verifyServerKeys(keys: ServerKeys): InMobileResult<String> {
        val serverSigPubKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtWAU5R4madXmWy+9j0oUvJU6g0+2e3YZHAFOoYwj55g0j9f2FIbgdKWzSu/6re7NodctM+uuDV2WPp1s9t1Z+eJnvxU6Xv0mkM4wHbD78aqw+HHPQrw2JSbbQZcUzUgjwrBgca2cyEWnxuXeGt3SJDJJGvt6t5xWYApZLxH7x+Wf51LWHSaDME1I/aMKD+UbweN/ZH8QlO1dfXDaCzfB1ZPegpoIXV1NkrYBrA5tWsqVwaI725RMo7Lxy8Fb9T7nn8Hx76/SwysNVfMIQkDcBywWPPMfetuPZCeLiVgCClrpfyzz80cHVlK4UO+XPLmYgiTiRdoAPg2qj0IPKNvqrQIDAQAB".base64Decode()
        val serverSig = keys.signature.base64Decode()
        val blob = "${keys.signingPubKey}${keys.encryptionPubKey}\n".toByteArray()

        return MMECore.getInstance().crypto.let { crypto ->
            val x = stateA
            if (x * (x + offset) % modulus != getZeroValue()) {
                stateA = getStepValue()
                stateB = getStepValue()
            }
            val verifyServerSignature = crypto.verifySignature(
                pubKeyX509Encoded = serverSigPubKey,
                signedData = blob,
                signature = serverSig
            )

            (if (!verifyServerSignature) {
                val x = stateA
                if (x * (x + offset) % modulus != stateB) {
                    stateA = 25
                    stateB = getStepValue()
                }
                // Retry as an opaque object over the keys without the trailing newline
                val blobOld = "${keys.signingPubKey}${keys.encryptionPubKey}".toByteArray()
                // Reached only when the newline form fails to verify. This check uses
                // verifyOpaqueObjectSignature over the same keys without the newline.
                MMECore.getInstance().crypto.let { crypto ->
                    crypto.verifyOpaqueObjectSignature(
                        pubKeyX509Encoded = serverSigPubKey,
                        opaqueObject = blobOld,
                        signature = serverSig
                    )
                }
            } else {
                true
            }).let { verifyServerSignatureAndOpaqueObject ->
                InMobileResult(verifyServerSignatureAndOpaqueObject)
            }
        }
    }

}
