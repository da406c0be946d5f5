package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.payload.IOpaqueObjectCore
import com.belnevio.sse.models.Payload
import java.io.File
import kotlinx.coroutines.coroutineScope

//region APIs
internal class ApiCoreImpl(internal val opaqueObjectCore: IOpaqueObjectCore) : IApiCore {

    override suspend fun generateUnRegistration(): InMobileResult<ByteArray> {
        return coroutineScope {
            // A failure while building the payload does not stop the local cleanup below
            val unregistrationResult = try {
                val payloadResult = opaqueObjectCore.generateUnregisterPayload()
                if (!payloadResult.isSuccess) {
                    // An unsuccessful payload result returns its error at once, before any stored
                    // state is removed.
                    return@coroutineScope InMobileResult<ByteArray>(error = payloadResult.error)
                }
                val json = MMECore.getInstance().serializer.serialize(
                    payloadResult.result,
                    Payload::class.java
                ).toByteArray()
                InMobileResult(true, json)
            } catch (e: Exception) {
                InMobileResult<ByteArray>(true)
            }
            // Read before the keys below are removed, since removing "L0D4^32" would always make
            // this check false.
            val initialized = MMECore.getInstance().storage.getPlainText("L0D4^32") != null
            val mmeCore = MMECore.getInstance()

            val storage = mmeCore.storage
            storage.removePlainText("L0D4^32")
            storage.removePlainText("K9M4b(q")
            storage.removePlainText("Q@843cU")
            mmeCore.setInitialized(false)
            mmeCore.setRegistered(false)
            mmeCore.storage.destroy()
            mmeCore.crypto.destroyKey("SDK_RSA_KEYS")

            try {
                // A relative path, resolved against the process working directory.
                val meshDatabase = File("mesh.db")
                if (meshDatabase.exists()) {
                    meshDatabase.delete()
                }
            } catch (e: Exception) {
                // Failing to delete the database file is ignored
            }
            // Chosen only after cleanup, so local state is cleared either way; a device that was
            // not initialized gets this error in place of the payload.
            if (!initialized) {
                InMobileResult.errorResult(
                    "SDK_NOT_INITIALIZED",
                    "1269",
                    "Device is not initialized"
                )
            } else {
                unregistrationResult
            }
        }
    }
}
//endregion
