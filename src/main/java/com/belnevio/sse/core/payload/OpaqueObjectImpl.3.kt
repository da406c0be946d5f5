package com.belnevio.sse.core.payload

import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.Metadata
import com.belnevio.sse.models.Payload

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.coroutineScope

@OptIn(ExperimentalUuidApi::class)
internal class OpaqueObjectImpl : IOpaqueObjectCore {
    private suspend fun generatePayload(
        data: IApplicationObject,
        dataSources: List<IApplicationObject>? = null,
        transactionId: String? = null,
        disabledLogs: DisabledLogs? = null,
        bundleFeatures: List<String>? = null
    ): InMobileResult<Payload> {
        val core: IMMECore = MMECore.instance
        return coroutineScope {
            try {
                // 1. Generate payload
                InMobileResult<Payload>(true, Payload().apply {
                    // The hex form has no dashes: 32 lowercase hex characters.
                    uuid = Uuid.random().toHexString()
                    metadata = core.getMetadata(transactionId, disabledLogs, bundleFeatures)
                    this.dataSources = dataSources
                    this.data = data
                })
            } catch (e: Exception) {
                InMobileResult(false, exception = generalUnexpectedError("Failed to generate payload"))
            }
        }
    }

    /**
     * Empty input still yields a non-empty result holding the gzip header and trailer.
     */
    fun compress(data: ByteArray): InMobileResult<ByteArray> {
        return try {
            ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gzipOS ->
                    gzipOS.write(data, 0, data.size)
                }
                // Read the buffer only after the gzip stream has been closed, because closing
                // writes the trailer; reading earlier would give truncated, undecodable output.
                InMobileResult(true, baos.toByteArray())
            }
        } catch (e: Exception) {
            Bio.e("GZIP_COMPRESS_ERROR", e)
            InMobileResult(
                exception = InMobileException(
                    reference = "ERROR_GENERATING_OBJECT",
                    code = "8003",
                    message = "Failed to generate payload"
                )
            )
        }
    }

    suspend fun getMetadata(
        transactionId: String?,
        disabledLogs: DisabledLogs?,
        bundleFeatures: List<String>?
    ): Metadata = coroutineScope {
        Metadata(transactionId, disabledLogs, bundleFeatures)
    }

    private fun decompress(data: ByteArray): InMobileResult<ByteArray> {
        // Empty, truncated or non-gzip input throws here and is reported as code 8004 rather than
        // returning partial bytes.
        return try {
            ByteArrayOutputStream().use { baos ->
                GZIPInputStream(ByteArrayInputStream(data)).use { gzipIS ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = gzipIS.read(buffer)
                        // Stop only on -1, the end of the stream.
                        if (read == -1) {
                            break
                        }
                        // Only the first `read` bytes of the buffer are fresh; the last chunk is
                        // usually shorter than 1024.
                        baos.write(buffer, 0, read)
                    }
                }
                InMobileResult(true, baos.toByteArray())
            }
        } catch (e: Exception) {
            Bio.e("GZIP_DECOMPRESS_ERROR", e)
            InMobileResult(
                exception = InMobileException(
                    reference = "INVALID_OPAQUE_OBJECT",
                    code = "8004",
                    message = "Failed to handle payload"
                )
            )
        }
    }
}
