/*
 * Turns request data into encrypted, signed payloads for a server and turns server replies back
 * into checked responses. Each generate builder wraps its input in one or more application objects
 * and hands them to sendPayload, which puts the first one in front and calls generatePayload.
 * generatePayload serializes the objects with metadata, gzips them when asked, AES-encrypts them,
 * wraps the AES key and signs the header. handlePayload runs the reverse path: it unwraps the key,
 * decrypts, decompresses when the header says so, then validatePayload checks replay, header
 * signature and body digest before the response is parsed. The two paths share stored state: the
 * gzipSupport flag written on receipt and read on the next send, the replay threshold and message
 * id list, and the SDK_RSA_KEYS alias used both to sign and to unwrap.
 */
package com.belnevio.sse.core.payload

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import app.payload.LongSequenceGenerator
import app.payload.SplitMix64Random
import app.payload.XorShift128Random
import app.payload.Xoroshiro128Random
import codec.StringDecoder
import com.belnevio.FlavorHelper
import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.ext.toHex
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.AndroidMessageDigest
import com.belnevio.sse.models.AndroidMessageDigestContainer
import com.belnevio.sse.models.AntiReplay
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.HeaderData
import com.belnevio.sse.models.HeaderDataAntiReplay
import com.belnevio.sse.models.HeaderDataCrypto
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.Metadata
import com.belnevio.sse.models.OpaqueObject
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.PayloadHeader
import com.belnevio.sse.models.PayloadIntegrity
import com.belnevio.sse.models.Response
import com.belnevio.sse.models.ServerKeys
import com.belnevio.sse.models.UbaData
import com.belnevio.sse.models.appobjectdata.CustomLogAppObjData
import com.belnevio.sse.models.appobjectdata.DeltaAppObjData
import com.belnevio.sse.models.appobjectdata.InAuthenticateAppObjData
import com.belnevio.sse.models.appobjectdata.SigFileAppObjData
import com.belnevio.sse.models.appobjects.AmdApplicationObject
import com.belnevio.sse.models.appobjects.ApplicationObject
import com.belnevio.sse.models.appobjects.CustomApplicationObject
import com.belnevio.sse.models.appobjects.LogsApplicationObject
import com.belnevio.sse.models.appobjects.UbaApplicationObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
/**
 * Holds no fields of its own; every builder and handlePayload reach the MMECore singleton for
 * serializer, storage and crypto each time they run.
 */
internal class OpaqueObjectImpl : IOpaqueObjectCore {
    /**
     * Rejects a payload whose message version is outdated, whose time is past the stored threshold
     * or whose message id is already in the stored list of recent message ids.
     */
    private suspend fun runReplayDetection(replay: HeaderDataAntiReplay): InMobileResult<Boolean> {
        val core = MMECore.getInstance()
        try {
            // The type token lets the serializer rebuild the stored JSON as an ArrayDeque of
            // AntiReplay and write the new list back in the same shape.
            val type = object : TypeToken<ArrayDeque<AntiReplay>>() {}.type
            // The message id has the form version.nonce, which generatePayload writes as
            // 1.<token>. An id with no dot fails on messageIdParts[1], and a non-numeric version
            // fails on toInt; both land in the catch as 8008.
            val messageIdParts = replay.messageId.split(".")
            val messageVersion = messageIdParts[0].toInt()
            val messageNonce = messageIdParts[1]

            if ((counter * (offset + counter)) % modulus != 0) {
                counter = 82
                expectedRemainder = eightySix()
            }


            if (messageVersion < 0) return InMobileResult(
                error = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8005",
                    "Message version outdated"
                )
            )


            val storage = core.storage
            val colorBox = ColorBoxes.COLORBOX_BLACK
            if ((counter + offset) * counter % modulus != expectedRemainder ) {
                counter = 37
                expectedRemainder = 27
            }
            // A missing setting falls back to 12 hours in milliseconds: 1000 * 60 * 60 * 12 =
            // 43,200,000. A stored value that is not a number throws and ends in 8008.
            val replayThreshold =
                storage.getString(colorBox = colorBox, "replayDetectionThreshold")?.toInt()
                    ?: (1000 * 60 * 60 * 12)
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val messageTimeStamp = replay.messageTs
            val tNow = System.currentTimeMillis()
            // Age is measured against the device clock. A message exactly as old as the threshold
            // already counts as expired, while a timestamp in the future gives a negative age and
            // passes this check.
            if (tNow - messageTimeStamp >= replayThreshold) return InMobileResult(
                error = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8006",
                    "Message expired"
                )
            )

            val storedList = storage.getString(colorBox = colorBox, "replayDetectionList")
            if ((counter + offset) * counter % modulus != expectedRemainder) {
                counter = eightySix()
                expectedRemainder = 82
            }
            // With no stored list yet the history is empty, so the first message always passes the
            // duplicate check below.
            val replayList: Iterable<AntiReplay> =
                storedList?.let { store ->
                    core.serializer.deserialize(
                        store,
                        type
                    ) as ArrayDeque<AntiReplay>?
                } ?: listOf()
            // Stored entries hold only the nonce, not the full id, so the same nonce under another
            // version number is still rejected as a duplicate.
            replayList.forEach { rep ->
                if (rep.messageId == messageNonce) {
                    if (counter * (offset + counter) % modulus != 0) {
                        counter = 41
                        expectedRemainder = 66
                    }
                    return InMobileResult(
                    error = InMobileException(
                        "INVALID_OPAQUE_OBJECT",
                        "8007",
                        "Duplicate message ID"
                    )
                )}
            }

            // Drops the leading entries that are past the threshold and keeps everything after them
            val mList = replayList.dropWhile {
                (tNow - it.messageTs) >= replayThreshold
            }.toMutableList()
            // The accepted nonce goes at the tail, so the list stays in arrival order and the next
            // call's dropWhile prunes from the oldest end. Example: with a 12-hour threshold and
            // entries aged 13 h, 5 h and 14 h, only the first is dropped, because dropWhile stops
            // at the 5 h entry.
            mList.add(
                AntiReplay(
                    messageId = messageNonce, messageTs = messageTimeStamp
                )
            )
            // The list is written only after every check has passed, so a rejected message never
            // enters the stored history.
            val newStr = core.serializer.serialize(mList, type)
            storage.putString(colorBox = colorBox, "replayDetectionList", newStr)

            return InMobileResult(true, true)
        } catch (e: Exception) {
            // Any parse, storage or serializer exception in this method becomes the generic 8008
            // result instead of propagating to validatePayload.
            return InMobileResult(
                error = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8008",
                    "Invalid payload"
                )
            )
        }
    }

    /**
     * Builds the payload the server reads: the opaque object ([data], then [dataSources], with
     * the metadata) serialized, gzipped when the server said it reads gzip, encrypted with a fresh
     * AES key that is wrapped for the server, the header signed with the SDK's own key.
     */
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
                // data stays first in objs, so the order sendPayload passes in is the order the
                // server sees.
                val opaqueObject = OpaqueObject(
                    objs = listOf(data) + dataSources.orEmpty(),
                    metadata = getMetadata(transactionId, disabledLogs, bundleFeatures)
                )
                val body = core.serializer.serialize(opaqueObject, OpaqueObject::class.java)
                    .toByteArray(Charsets.UTF_8)
                // handlePayload stores this flag from each server reply's header, so whether this
                // request is gzipped follows the last reply. With no reply stored yet the value
                // cannot equal "true", and the body goes uncompressed.
                val gzip = core.storage.getString(ColorBoxes.COLORBOX_GREY, "gzipSupport") == "true"
                // getResultOrThrow turns a failed compress into an exception, which the catch
                // below maps to 8003.
                val sent = if (gzip) compress(body).getResultOrThrow() else body
                val encrypted = core.crypto.encryptAes(sent)
                // Reading the server's public key starts as a child coroutine, so it can overlap
                // the SDK key pair work. RsaKeyWrapper later receives this Deferred together with
                // the fresh AES key.
                val serverKey = async { PublicVerificationKeyReader(core)(this) }
                // handlePayload asks for the same alias to get the private key that unwraps a
                // reply's symmetric key; the public half is sent below as signingPubkey.
                val sdkKeys = core.crypto.generateRsaKeyPair("SDK_RSA_KEYS")
                // The anti-replay id uses version 1 and a 16-character random nonce, in the
                // version.nonce form that runReplayDetection parses. bodyMd is taken over the
                // uncompressed body, which is also how validatePayload hashes a reply after
                // gunzip.
                val headerData = HeaderData(
                    AntiReplay("1.${generateRandomToken()}", System.currentTimeMillis()),
                    HeaderDataCrypto(
                        peerEncPubkey = arrayOf(ServerKeyHasher(core)(this)),
                        signingPubkey = sdkKeys.publicKey.encoded.base64Encode(),
                        wrappedSymEnckey = RsaKeyWrapper(core, serverKey, encrypted.aesKey)(this),
                        iv = with(IvBase64(encrypted)) { invoke() },
                        bodyMd = with(DataSha256Base64(body)) { invoke() }
                    )
                )
                // The header is serialized once. These exact bytes are both hashed into digest and
                // base64-encoded into the payload, so a receiver can recompute the digest from the
                // data field.
                val header = core.serializer.serialize(headerData, HeaderData::class.java)
                    .toByteArray(Charsets.UTF_8)
                // The signature covers the digest of the header, and the header's bodyMd ties
                // in the body.
                val digest = header.sha256().base64Encode()
                // The RSA signature covers the UTF-8 bytes of the base64 digest string, not the
                // raw hash. validatePayload verifies replies the same way.
                val signature = core.crypto.signWithRsa(sdkKeys.privateKey, digest.toByteArray())
                InMobileResult(
                    true,
                    Payload(
                        encryptedBody = with(EncryptedDataBase64(encrypted)) { invoke() },
                        header = PayloadHeader(Base64PayloadEncoder(header)(this), digest, gzip),
                        integrity = PayloadIntegrity(signature.base64Encode())
                    )
                )
            } catch (e: Exception) {
                // Every failure while building that reaches this catch is logged first, then
                // reported as the single 8003 error.
                e.bio()
                InMobileResult(
                    error = InMobileException("ERROR_GENERATING_OBJECT", "8003", "Failed to generate payload")
                )
            }
        }
    }

    /** Sends [obj] alone as a payload. */
    internal suspend fun sendPayload(obj: IApplicationObject): InMobileResult<Payload> =
        generatePayload(obj)

    /** Sends [objs], in order, as one payload. */
    internal suspend fun sendPayload(
        objs: List<IApplicationObject>,
        transactionId: String? = null,
        instructionSetImpact: DisabledLogs? = null,
        logNames: List<String>? = null
    ): InMobileResult<Payload> =
        objs.firstOrNull()?.let {
            // The first object becomes data and the rest become dataSources, so generatePayload
            // rebuilds the list in the same order. An empty list gives 8003 without building
            // anything.
            generatePayload(it, objs.drop(1), transactionId, instructionSetImpact, logNames)
        } ?: InMobileResult(
            error = InMobileException("ERROR_GENERATING_OBJECT", "8003", "Failed to generate payload")
        )

    /**
     * Gzips data in memory. The GZIPOutputStream is closed by its own use block before toByteArray
     * is read, which writes the gzip trailer into baos first.
     */
    fun compress(data: ByteArray): InMobileResult<ByteArray> {
        return try {
            ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gzipOS ->
                    gzipOS.write(data, 0, data.size)
                }
                InMobileResult(true, baos.toByteArray())
            }
        } catch (e: Exception) {
            Bio.e("GZIP_COMPRESS_ERROR", e)
            InMobileResult(
                error = InMobileException(
                    reference = "ERROR_GENERATING_OBJECT",
                    code = "8003",
                    message = "Failed to generate payload"
                )
            )
        }
    }

    /**
     * Collects the metadata in a coroutineScope, so any coroutines launched in that scope finish
     * before this returns. A null bundleFeatures is passed on as an empty list.
     */
    suspend fun getMetadata(
        transactionId: String?,
        disabledLogs: DisabledLogs?,
        bundleFeatures: List<String>?
    ): Metadata = coroutineScope {
        MetadataCollector(transactionId, disabledLogs, bundleFeatures.orEmpty()).collect(this)
    }

    /**
     * Reads the gunzipped stream in 1024-byte chunks until read returns -1, so replies of any size
     * are collected. A corrupt stream gives 8004, which handlePayload returns unchanged.
     */
    private fun decompress(data: ByteArray): InMobileResult<ByteArray> {
        return try {
            ByteArrayOutputStream().use { baos ->
                GZIPInputStream(ByteArrayInputStream(data)).use { gzipIS ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = gzipIS.read(buffer)
                        if (read == -1) {
                            break
                        }
                        baos.write(buffer, 0, read)
                    }
                }
                InMobileResult(true, baos.toByteArray())
            }
        } catch (e: Exception) {
            Bio.e("GZIP_DECOMPRESS_ERROR", e)
            InMobileResult(
                error = InMobileException(
                    reference = "INVALID_OPAQUE_OBJECT",
                    code = "8004",
                    message = "Failed to handle payload"
                )
            )
        }
    }

    /**
     * Builds a 16-character token from 16 secure random bytes. Each byte is masked to 0..255 and
     * reduced modulo the 62 letters and digits. Example: byte -1 becomes 255, and 255 % 62 = 7,
     * which picks 'h'.
     */
    internal fun generateRandomToken(): String {
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val secureRandom = SecureRandom()
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)

        return bytes.map {
            if (counter * (offset + counter) % two() != expectedRemainder) {
                counter = 82
                expectedRemainder = eightySix()
            }

            val char = chars[(it.toInt() and 0xFF) % chars.size]

            if (counter * (offset + counter) % modulus != expectedRemainder) {
                counter = 35
                expectedRemainder = 51
            }

            char
        }.joinToString("")
    }

    /**
     * Builds the android_message_digest object from three parts: the package name, its long
     * version code as text, and the SHA-256 hex of the installed APK file.
     */
    internal fun buildPackageDigestResult(): InMobileResult<IApplicationObject> {
        val context = MMECore.getInstance().appContext
        val packageName = context.packageName

        // Obtains the package manager through reflection
        val pkgMgrClazz = Class.forName(
            StringDecoder.decode(
                "",
                (Xoroshiro128Random.nextInt() xor 0x7C6A69CB).toChar(),
                (XorShift128Random.nextInt() xor 0xDE1D096C.toInt()).toChar(),
                (Xoroshiro128Random.nextInt() xor 0x7C6A69E6).toChar()
            )
        )

        // A no-argument method is looked up by name on that class and invoked on the context, and
        // its result is cast to PackageManager.
        val getPkgInfoApi = pkgMgrClazz.getMethod(
            StringDecoder.decode(
                "",
                (SplitMix64Random.nextInt() xor 0x10B132E4).toChar(),
                (LongSequenceGenerator.nextInt() xor 0x373F9238).toChar()
            )
        )

        val pkgInfo: String? = try {
            val packageManager = try {
                getPkgInfoApi.invoke(context)
            } catch (e: InvocationTargetException) {
                // Unwrapping the reflective wrapper lets a NameNotFoundException or another
                // failure from the invoked method reach the catches below, instead of arriving as
                // InvocationTargetException.
                throw e.cause!!
            } as PackageManager

            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }

        // Without a version code no object is built, and the caller gets 25294.
        if (pkgInfo.isNullOrEmpty()) {
            return InMobileResult.errorResult(
                "ERROR_GENERATING_OBJECT",

                "25294",

                "Failed to parse collection payload"

            )
        }

        // sourceDir is the path of the installed APK. A failure here leaves it null, which ends in
        // an empty digest list.
        val packageSrcDir = try {
            context.applicationContext.applicationInfo.sourceDir
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }

        // The whole APK is read into memory before hashing. A path that no longer exists yields an
        // empty string, which still goes into the list as one entry. An exception yields null,
        // which means no entry.
        val apkFileHash = if (packageSrcDir != null) {
            try {
                val apkFile = File(packageSrcDir)
                if (apkFile.exists()) {
                    val apkFileContentBA: ByteArray = apkFile.readBytes()
                    apkFileContentBA.sha256().toHex()
                } else {
                    ""
                }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } catch (e: Exception) {
                e.bio()
                null
            }
        } else {
            null
        }

        val digestFiles = if (apkFileHash == null) {
            if (counter * (offset + counter) % modulus != 0) {
                counter = 77
                offset = 19
            }
            emptyList()
        } else {
            val hashes = listOf(apkFileHash)
            if (counter * (offset + counter) % two() != 0) {
                counter = 89
                offset = eightySix()
            }
            hashes
        }

        // The digest list holds at most one hash, and the container holds exactly one package
        // entry.
        return InMobileResult(
            true,
            AmdApplicationObject(
                "android_message_digest",
                AndroidMessageDigestContainer(
                    listOf(
                        AndroidMessageDigest(
                            packageName,
                            pkgInfo,
                            digestFiles
                        )
                    )
                )
            )
        )

    }

    /**
     * Checks a decrypted reply in this order: replay detection unless it is disabled or the
     * message is a broadcast, then the header digest and RSA signature, then the body digest.
     * serverKeys is the ServerKeys JSON, and it and the base64 fields are decoded before the try,
     * so their failures reach handlePayload's catch.
     */
    private suspend fun validatePayload(
        serverKeys: String, body: ByteArray, headerData: HeaderData, payload: Payload
    ): InMobileResult<Boolean> {
        val keys = MMECore.instance.serializer.deserialize(serverKeys, ServerKeys::class.java)
        val pubKey = keys.signingPubKey.base64Decode()
        val signedData = payload.header.digest.toByteArray()
        val signature = payload.integrity.signature.base64Decode()

        try {
            val replayDetectionStatus = MMECore.instance.storage
                .getString(ColorBoxes.COLORBOX_BLACK, "replayDetectionStatus")
            // Replay detection is on unless a non-blank status other than "enable" is stored
            val replayStatus =
                if (replayDetectionStatus.isNullOrBlank()) "enable" else replayDetectionStatus

            // Broadcast messages skip replay detection. Any failure from it, from 8005 to 8008, is
            // returned unchanged.
            if (replayStatus == "enable" && headerData.headerDataCrypto.broadcastMessage.not()) {
                val result = runReplayDetection(headerData.headerDataAntiReplay)
                when {
                    result.isSuccess.not() -> {
                        Bio.e("REPLAY_DETECTION_ERROR", result)
                        return result
                    }
                }
            }
            
            // The digest must equal the SHA-256 of the decoded header bytes before the signature
            // over that digest string is checked, because && stops at the first false. Either
            // failure gives 8001.
            val signatureValid =
                payload.header.data.base64Decode().sha256().base64Encode() == payload.header.digest &&
                MMECore.instance.crypto.verifyOpaqueObjectSignature(pubKey, signedData, signature)
            if (signatureValid.not()) throw InMobileException(
                "INVALID_OPAQUE_OBJECT", "8001", "Invalid payload"
            )
            
            // body is the reply after decryption and any gunzip, matching how generatePayload
            // computes bodyMd over the uncompressed body. A mismatch gives 8002.
            val bodyValid = headerData.headerDataCrypto.bodyMd == body.sha256().base64Encode()
            if (bodyValid.not()) throw InMobileException(
                "INVALID_OPAQUE_OBJECT", "8002", "Invalid payload"
            )
            
            return InMobileResult(true, true)
        } catch (e: InMobileException) {
            // Only InMobileException is caught here; other exceptions from signature verification
            // go up to handlePayload.
            Bio.e("PAYLOAD_VALIDATION_ERROR", e)
            return InMobileResult(error = e)
        }
    }

    // The builders for the customer response, delta request and list request payloads.
    override suspend fun generateCustomerResponsePayload(
        confirmationId: String?,
        response: String?,
        eventId: String?,
        priority: String?,
    ): InMobileResult<Payload> {
        val inAuthenticateData =
            InAuthenticateAppObjData(
                confirmationId = confirmationId,
                response = response,
                priority = priority,
                eventId = eventId
            )
        val acknowledgeMessage =
            ApplicationObject("acknowledge_inauthenticate_message", inAuthenticateData)
        // An exception from sendPayload leaves result null, which becomes 8003. A
        // NameNotFoundException is dropped without logging.
        var result: InMobileResult<Payload>? = null
        try {
            result = sendPayload(obj = acknowledgeMessage)
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }
        return result ?: InMobileResult(
            error = InMobileException("ERROR_GENERATING_OBJECT", "8003", "Failed to generate payload")
        )
    }

    override suspend fun generateDeltaRequestPayload(
        requestList: List<String>,
        fromVersion: String?,
        toVersion: String?,
    ): InMobileResult<Payload> {
        val objs = mutableListOf<ApplicationObject>()
        // Each request type becomes its own request_delta object carrying the shared versions. An
        // unrecognized type is not dropped: it is sent with an empty collection name. MW_SIG and
        // malware map to MalwareSigfile here, but to malware in generateListRequestPayload.
        for (i in requestList) {
            val collection = when (i) {
                "MW_SIG", "malware" -> "MalwareSigfile"
                "ROOT_SIG", "root" -> "root"
                "LOG_CONFIG" -> "log_config"
                else -> ""
            }
            val appObj =
                ApplicationObject("request_delta", DeltaAppObjData(collection, fromVersion, toVersion))
            objs.add(appObj)
        }
        // An empty requestList leaves objs empty, so sendPayload returns 8003.
        return sendPayload(objs = objs)
    }

    override suspend fun generateListRequestPayload(
        requestList: List<String>,
        version: String?,
    ): InMobileResult<Payload> {
        // Unknown request types map to null and are dropped
        val collectionList = requestList.map {
            when (it) {
                "MW_SIG" -> "malware"
                "root" -> "root"
                "ROOT_SIG" -> "root"
                "LOG_CONFIG" -> "log_config"
                "malware" -> "malware"
                else -> null
            }
        }.filterNotNull()
        val objs = mutableListOf<ApplicationObject>()
        for (item in collectionList) {
            val appObj =
                ApplicationObject("request", SigFileAppObjData(item, if (requestList.size == 1) version else null))
            objs.add(appObj)
        }
        return sendPayload(objs = objs)
    }

  /**
   * Combines a custom event, the collected snapshot logs and, if asked, the android message digest
   * into one payload, in that order, so the custom event leads when present.
   */
  override suspend fun generateLogPayload(
    snapshots: List<Snapshots>,
    includeAndroidMessageDigest: Boolean,
    customLog: Map<String, String>?,
    transactionId: String?,
    instructionSetImpact: DisabledLogs?
  ): InMobileResult<Payload> {
    // Filled in by the block below when the android message digest is requested
    var adMessageDigest: Deferred<InMobileResult<IApplicationObject>>? = null
    val adMessageStartTime = System.currentTimeMillis()
    // The Deferred is created on a scope built from the caller's coroutine context, so it is a
    // child of the calling job and is cancelled with it.
    if (includeAndroidMessageDigest) {
      // Started now, awaited once the snapshots are collected.
      adMessageDigest = CoroutineScope(coroutineContext).async(block = OpaqueObjectImplDigestLambda(this))
    }
    val snapShotResult = generateSnapshots(snapshots)

    val calendar = Calendar.getInstance()
    // The pattern quotes the current zone offset as literal text. Example: with offset +0100 the
    // pattern ends in '+0100', and the formatter prints the local time followed by that offset.
    val serverDate = "yyyy-MM-dd'T'HH:mm:ss'${
      SimpleDateFormat(
        "Z",
        Locale.ENGLISH
      ).format(calendar.time)
    }'"
    val sdf = SimpleDateFormat(serverDate, Locale.ENGLISH)
    val time = sdf.format(calendar.time)
    // Seconds from just before the digest was started until after the snapshots finished, as a
    // float. Example: 2500 ms gives 2.5.
    val duration =
      ((System.currentTimeMillis() - adMessageStartTime) / 1000.0f)

    val applicationObjects = mutableListOf<IApplicationObject>()
    if (customLog != null) {
      val customEventData = CustomLogAppObjData(occurredAt = time, vars = customLog)
      applicationObjects.add(
        CustomApplicationObject(
          "custom_event",
          customEventData
        )
      )
    }
    // result!! throws when snapshot collection gave no result, and that exception leaves this
    // method.
    val logsAobj = LogsApplicationObject(
      data = snapShotResult.result!!,
      transactionId = transactionId,
      checkedAt = time,
      iaId3 = MMECore.instance.ids.get(IDs.Gsf).idFromCacheOrNull(),
      logCollectionTime = duration
    )
    applicationObjects.add(logsAobj)
    // Log names follow the order of snapshots, with android_message_digest appended only when the
    // digest is included.
    val logNames = snapshots.map { it.clientLogName }.toMutableList()
    if (!includeAndroidMessageDigest) {
      return sendPayload(
        objs = applicationObjects,
        transactionId = transactionId,
        instructionSetImpact = instructionSetImpact,
        logNames = logNames
      )
    }
    logNames.add("android_message_digest")
    val androidDigest = adMessageDigest!!.await()
    // A failed digest fails the whole payload, and the collected snapshots are not sent.
    if (!androidDigest.isSuccess) return InMobileResult(false, error = androidDigest.error)
    applicationObjects.add(androidDigest.result!!)
    return sendPayload(
      objs = applicationObjects,
      transactionId = transactionId,
      instructionSetImpact = instructionSetImpact,
      logNames = logNames
    )
  }

    /**
     * Sends a customer_messages_get object with no data through the single-object sendPayload, so
     * the metadata gets no transaction id or log names.
     */
    override suspend fun generatePendingMessagesRequest(): InMobileResult<Payload> {
        val v = eightySix()
        if ((v * (offset + v)) % two() != 0) {
            counter = eightySix()
            expectedRemainder = 69
        }
        val getPendingMessages = ApplicationObject("customer_messages_get")
        var result: InMobileResult<Payload>? = null
        try {
            result = sendPayload(getPendingMessages)
        } catch (e: PackageManager.NameNotFoundException) {
            /* pkg not installed */
        } catch (e: Exception) {
            e.bio()
        }
        return result!!
    }

    /**
     * Delegates registration to RegistrationPayloadCoroutine, given the custom log, device token,
     * core and this instance, inside a coroutineScope.
     */
    override suspend fun generateRegistrationPayload(customLog: Map<String, String>?, deviceToken: String?): InMobileResult<Payload> {
        val core: IMMECore = MMECore.getInstance()
        return coroutineScope { RegistrationPayloadCoroutine(customLog, deviceToken, core, this@OpaqueObjectImpl) }
    }

    /**
     * The snapshots first pass through FlavorHelper.handleDisclosures. CollectionPayloadGenerator
     * then runs as the coroutineScope block over that list, and its result is cast unchecked to a
     * string-keyed map of model lists.
     */
    internal suspend fun generateSnapshots(snapshots: List<Snapshots>): InMobileResult<Map<String, ModelListWrapper<*>>> {
        val previouslySubmittedList = FlavorHelper.handleDisclosures(snapshots)
        val s = counter
        if ((s * (offset + s)) % modulus != 0) {
            counter = 67
            expectedRemainder = 50
        }
        return coroutineScope(CollectionPayloadGenerator(previouslySubmittedList)) as InMobileResult<Map<String, ModelListWrapper<*>>>
    }

    override suspend fun generateUbaPayload(payload: String): InMobileResult<Payload> {
        if ((offset + counter) * counter % modulus != expectedRemainder) {
            counter = 11
            expectedRemainder = eightySix()
        }
        // Parsing happens before anything is sent. Malformed JSON makes JsonParser throw, and that
        // exception is not caught here.
        val uba = UbaData(JsonParser.parseString(payload))
        val applicationObject = UbaApplicationObject("uba", uba)
        if ((offset + counter) * counter % modulus != expectedRemainder) {
            counter = 45
            expectedRemainder = 83
        }
        return sendPayload(objs = listOf(applicationObject))
    }

    override suspend fun generateUnregisterPayload(): InMobileResult<Payload> {
        if (counter * (offset + counter) % modulus != 0) {
            counter = eightySix()
            expectedRemainder = 8
        }
        val applicationObject = ApplicationObject("unregister")
        // Uses the single-object sendPayload, so the metadata carries no transaction id, disabled
        // logs or log names.
        return sendPayload(applicationObject)
    }

    override suspend fun generateUpdateDeviceTokenPayload(deviceToken: String?): InMobileResult<Payload> {
        if (eightySix() * (offset + eightySix()) % modulus != 0) {
            counter = eightySix()
            expectedRemainder = eightySix()
        }
        if (counter * (one() + counter) % modulus != 0) {
            counter = 92
            expectedRemainder = eightySix()
        }

        val inAuthenticateAppObjectData = InAuthenticateAppObjData(
            deviceToken = if (deviceToken.equals(null)) "deviceToken" else deviceToken
        )
        val applicationObject = ApplicationObject(
            type = "update_inauthenticate_enrollment",
            data = inAuthenticateAppObjectData
        )
        // Any exception from sendPayload leaves result null, so an error result is returned;
        // non-NameNotFound exceptions are passed to bio() first.
        var result: InMobileResult<Payload>? = null
        try {
            result = sendPayload(applicationObject)
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignored; result stays null.
        } catch (e: Exception) {
            e.bio()
        }
        return result ?: InMobileResult(
            error = InMobileException("ERROR_GENERATING_OBJECT", "8003", "Failed to generate payload")
        )
    }

    // Receives an opaque payload, decrypts it, optionally decompresses it, validates it and builds the response.
    @Suppress("UNCHECKED_CAST")
    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Response> {
        val core = MMECore.getInstance()
        val sOpaqueObject = opaqueObject.toString(Charsets.UTF_8)
        // A text check rejects input that cannot be a Payload before any parsing. The 8000 error
        // carries the whole input in its message.
        if (!sOpaqueObject.contains("encryptedBody"))
            return InMobileResult(
                error = InMobileException("INVALID_OPAQUE_OBJECT", "8000", "Invalid response: $sOpaqueObject")
            )

        return try {
            val payload = core.serializer.deserialize(sOpaqueObject, Payload::class.java) as Payload

            // header.data is base64 of the header JSON. validatePayload hashes these same bytes
            // again to check header.digest.
            val headerData: HeaderData = core.serializer.deserialize(
                payload.header.data.base64Decode().toString(Charsets.UTF_8),
                HeaderData::class.java
            ) as HeaderData

            // The plain text stored under this key is passed to validatePayload as the ServerKeys
            // JSON that supplies the signing public key. A missing entry fails the cast and ends
            // in 8010.
            val rider = MMECore.getInstance().storage.getPlainText("Q@843cU") as String

            val broadcastKey = headerData.headerDataCrypto.broadcastKey

            var broadcastSymDecKey: ByteArray? = null

            // For a broadcast, the symmetric key is looked up in the black box by the header's
            // broadcastKey name, where it is stored as base64 text.
            if (headerData.headerDataCrypto.broadcastMessage && broadcastKey != null) {
                broadcastSymDecKey = core.storage.getBytes(ColorBoxes.COLORBOX_BLACK, broadcastKey)
                    ?.toString(Charsets.UTF_8)
                    ?.base64Decode()
            }

            // Without a stored broadcast key, the header's wrapped key is RSA-decrypted with the
            // SDK_RSA_KEYS private key, the alias generatePayload used for its public signing key.
            // With neither key the reply is rejected with 8009.
            val symDecryptionKey = broadcastSymDecKey
                ?: headerData.headerDataCrypto.wrappedSymEnckey?.let {
                    val pair = core.crypto.generateRsaKeyPair("SDK_RSA_KEYS")
                    core.crypto.decryptRsa(
                        pair.privateKey,
                        it.base64Decode()
                    )
                } ?: return InMobileResult.errorResult(
                    "INVALID_OPAQUE_OBJECT",
                    "8009",
                    "Invalid response - missing key"
                )

            val iv = headerData.headerDataCrypto.iv

            // The unwrapped bytes are used whole as the AES key, so their length sets the AES key
            // size.
            val symmetricKey = SecretKeySpec(symDecryptionKey, 0, symDecryptionKey.size, "AES")

            var decryptedResponse = MMECore.getInstance().crypto.decryptAes(
                symmetricKey,
                iv.base64Decode(),
                payload.encryptedBody.base64Decode()
            )

            // The header's gzip flag is stored only after any needed decompression has succeeded,
            // so the next generatePayload gzips exactly when this reply was gzipped.
            payload.header.gzip.apply {
                if (this) {
                    val decompressionResult = decompress(decryptedResponse)
                    if (!decompressionResult.isSuccess && decompressionResult.result == null)
                        return InMobileResult(error = decompressionResult.error)

                    decryptedResponse = decompressionResult.result!!
                }
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "gzipSupport",
                    payload.header.gzip.toString()
                )
            }

            // Validation runs after decryption and gunzip because bodyMd covers the plain body.
            // Only a reply that passes is parsed as Response.
            val validationResult =
                validatePayload(
                    rider,
                    decryptedResponse,
                    headerData, payload
                )

            if (!validationResult.isSuccess && validationResult.error != null)
                return InMobileResult(error = validationResult.error)

            InMobileResult(
                true,
                core.serializer.deserialize(
                    decryptedResponse.toString(Charsets.UTF_8),
                    Response::class.java
                ) as Response
            )
        } catch (e: Exception) {
            // Failures anywhere above, such as base64, JSON, cast, RSA or AES errors, are logged
            // and become 8010.
            Bio.e("Handle payload error", e)
            InMobileResult(
                error = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8010",
                    "Invalid payload"
                )
            )
        }
    }

    companion object {
        // Guard state that the checks below read and overwrite.
        @JvmField
        var guardSeed = 44
        @JvmField
        var guardDivisor = 2
        @JvmField
        var guardStep = 1
        @JvmField
        var guardRemainder = 0
        /**
         * These checks only reassign the guard fields, and they run once, when the companion is
         * first initialized.
         */
        init {
            if (guardSeed * (guardStep + guardSeed) % guardDivisor != 0) {
                guardSeed = nextGuardSeed()
                guardRemainder = 69
            }

            if ((guardStep + guardSeed) * guardSeed % guardDivisorValue() != guardRemainder) {
                guardSeed = 51
                guardRemainder = 15
            }
        }
        // One copy of the counters the numbered parts each declared: the values of the part that
        // gives a non-zero modulus, as the checks divide by it.
        @JvmField
        var modulus = eightySix()
        @JvmField
        var offset = 79
        @JvmField
        var counter = 23
        @JvmField
        var expectedRemainder = 17
        // Constants the guard checks above read.
        fun eightySix() = 86
        fun nextGuardSeed() = 59
        fun guardDivisorValue() = 2
        fun one() = 1
        fun two() = 2
    }
}
