/*
 * Implements the SDK's public API on top of the MMECore singleton: its storage boxes, serializer
 * and crypto, plus a lazily built opaque-object core that makes and reads payloads. Most public
 * methods run the same gate first (initialized, then registered, then the INMOBILE or
 * INAUTHENTICATE entitlement) and only then build or handle a payload in a child coroutine scope.
 * initialize must succeed before anything else works, and handlePayload is what marks the device
 * registered. Several storage keys link the methods together: "malwareV1", "logConfigList",
 * "disabledLogs", "entitlements", "a_registeredState" and "ia_device_token". Static guard counters
 * in the companion are read and rewritten throughout.
 */
package com.belnevio.sse.core.api

import android.content.pm.PackageManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.DeviceAccessBiometricsCallback
import com.belnevio.FlavorHelper
import com.belnevio.InAuthenticateMessage
import com.belnevio.MMEConstants
import com.belnevio.MalwareCategory
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDeviceId
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.payload.IOpaqueObjectCore
import com.belnevio.sse.core.payload.OpaqueObjectImpl
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.stripIsoControlChars
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.DeltaResponse
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.ErrorData
import com.belnevio.sse.models.MalwareSigFile
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.RegistrationResponse
import com.belnevio.sse.models.Response
import com.belnevio.sse.models.ServerInstructionSet
import com.belnevio.sse.models.ServerKeys
import com.belnevio.sse.models.SigFileVersions
import com.belnevio.sse.models.SignatureData
import com.belnevio.sse.utilities.BiometricUtil
import com.belnevio.sse.utilities.CheckExistsReqDependencies
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.HashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Holds no per-instance state apart from the lazy opaque-object core. Every counter, the
 * disclosure map and the patterns live in the companion, so they are shared by all instances and
 * kept across calls.
 */
internal class ApiCoreImpl : IApiCore {
    /**
     * Built on first access, and every method here that builds or handles a payload goes through
     * it. The default lazy mode is synchronized, so concurrent first calls still create a single
     * OpaqueObjectImpl.
     */
    internal val opaqueObjectCore by lazy{ OpaqueObjectImpl()}

    /**
     * Two steps run in order. First, the Android id is written to the black box if it is not
     * stored yet. Then the server keys message saved in plain text is checked against the embedded
     * signing key. Any failure gives the same error, 25209, so a caller cannot tell a missing id
     * from missing or bad keys.
     */
    internal suspend fun handleDeviceIdentifiers(): InMobileResult<String> {
        val colorBoxAndroid = ColorBoxes.COLORBOX_BLACK
        val mmeCore = MMECore.getInstance()

        with(mmeCore) {
            // The id is written only once; a later call finds the key and skips the write.
            ids[IDs.Android].let { androidId ->
                if (!storage.exists(
                        colorBox = colorBoxAndroid,
                        key = androidId.storageKey
                    )
                ) {
                    // idOrNull is only used to see whether an id can be read at all. The value
                    // that gets stored comes from idFromCache below.
                    var id = androidId.idOrNull()
                    if (id == null) {
                        return InMobileResult.errorResult(
                            "EXCEPTION: INITIALIZATION FAILED",
                            "25209",
                            "Failed to initialize"
                        )
                    } else {
                        id = androidId.idFromCache()
                        val x = stateA
                        // With offset 1 and modulus 2 as set in init, x*(x+1) is a product of two
                        // consecutive integers and so is even. The left side is therefore 0, and
                        // the branch runs only if stateB has been set to something other than 0.
                        if (x * (x + offset) % modulus != stateB) {
                            stateA = getStepValue()
                            stateB = 23
                        }
                    }
                    // Reached only on the first run, when the key was missing. A null id has
                    // already returned the error above.
                    storage.putString(
                        colorBox = colorBoxAndroid,
                        key = androidId.storageKey,
                        value = id
                    )
                }
            }
        }

        val step = getStepValue()
        // getStepValue returns 63, and 63*64 = 4032 is even, so this comparison with 0 does not
        // change the counters.
        if (step * (offset + step) % modulus != 0) {
            stateA = 35
            stateB = 13
        }
        return coroutineScope {
            // Absent keys give null and fall through to the error below. Malformed JSON throws
            // from deserialize instead of mapping to an error result.
            val storedServerKeys = mmeCore.storage
                .getPlainText(PREF_SERVER_KEYS_MSG)
                ?.let { serverKeysJson ->
                    mmeCore.serializer.deserialize(serverKeysJson, ServerKeys::class.java)
                }

            // A verification failure is turned into error 25209. A success returns the
            // InMobileResult that verifyServerKeys built, unchanged.
            storedServerKeys?.let { serverKeys ->
                with(verifyServerKeys(serverKeys)) {
                    if (this.isSuccess) {
                        this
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
     * Checks that keys.signature signs the two public keys in the message. Two data layouts are
     * tried in turn, and the result is a success only if one of them verifies.
     */
    private fun verifyServerKeys(keys: ServerKeys): InMobileResult<String> {
        // The fixed base64 string is decoded to the bytes of the public key used for both
        // verification attempts.
        val serverSigPubKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtWAU5R4madXmWy+9j0oUvJU6g0+2e3YZHAFOoYwj55g0j9f2FIbgdKWzSu/6re7NodctM+uuDV2WPp1s9t1Z+eJnvxU6Xv0mkM4wHbD78aqw+HHPQrw2JSbbQZcUzUgjwrBgca2cyEWnxuXeGt3SJDJJGvt6t5xWYApZLxH7x+Wf51LWHSaDME1I/aMKD+UbweN/ZH8QlO1dfXDaCzfB1ZPegpoIXV1NkrYBrA5tWsqVwaI725RMo7Lxy8Fb9T7nn8Hx76/SwysNVfMIQkDcBywWPPMfetuPZCeLiVgCClrpfyzz80cHVlK4UO+XPLmYgiTiRdoAPg2qj0IPKNvqrQIDAQAB".base64Decode()
        val serverSig = keys.signature.base64Decode()
        // First layout: the signing key text followed directly by the encryption key text, then
        // one newline. A change of spacing or order here changes the signed bytes, and every
        // message that is valid today would fail.
        val blob = "${keys.signingPubKey}${keys.encryptionPubKey}\n".toByteArray()

        return MMECore.getInstance().crypto.let { crypto ->
            val x = stateA
            // Compared with getZeroValue, which is 0. For any x, x*(x+1) % 2 is 0, so the counters
            // stay as they are.
            if (x * (x + offset) % modulus != getZeroValue()) {
                stateA = getStepValue()
                stateB = getStepValue()
            }
            // The result is a plain Boolean. If it is false, the second layout is tried instead of
            // failing at once.
            val verifyServerSignature = crypto.verifySignature(
                publicKeyBytes = serverSigPubKey,
                data = blob,
                signatureBytes = serverSig
            )

            (if (!verifyServerSignature) {
                val x = stateA
                if (x * (x + offset) % modulus != stateB) {
                    stateA = 25
                    stateB = getStepValue()
                }
                // Retry as an opaque object over the keys without the trailing newline
                val blobOld = "${keys.signingPubKey}${keys.encryptionPubKey}".toByteArray()
                // Same public key and same signature, but verified through the opaque-object path
                // over the bytes without the newline. The result of this call is the final answer.
                MMECore.getInstance().crypto.let { crypto ->
                    crypto.verifyOpaqueObjectSignature(
                        publicKeyBytes = serverSigPubKey,
                        data = blobOld,
                        signatureBytes = serverSig
                    )
                }
            } else {
                // No second attempt is made when the first layout verifies.
                true
            }).let { verifyServerSignatureAndOpaqueObject ->
                InMobileResult(verifyServerSignatureAndOpaqueObject)
            }
        }
    }

    /**
     *
     * handleDeltaResponse
     * if previous and current version of the delta response differ,
     * merges the deltas into the saved sigfile and
     * updates the sigfile and its version in storage
     *
     *
     * @param obj response object holding the delta response
     * @return signature versions keyed by signature type
     */
    private suspend fun handleDeltaResponse(
            obj: Response.Obj
    ): MutableMap<String, String> {
        // The object's JSON data is parsed into a DeltaResponse. Malformed data throws here; the
        // exception is not caught in this method.
        val deltaResponse = MMECore.getInstance().serializer.deserialize(
                obj.getData().toString(),
                DeltaResponse::class.java
        )

        deltaResponse.let {
            // The key is normalized so it matches the names used by signature_list. For example,
            // type "malwareV2" gives "malware", and a null type also gives "malware".
            val delVersionKey = deltaResponse.type?.replace("malwareV2", "malware") ?: "malware"
            val signatureVersions: MutableMap<String, String> =
                    mutableMapOf(delVersionKey to deltaResponse.currentVersion)
            // Equal versions mean there is nothing to apply. Without a saved "mwSigList" there is
            // nothing to merge into either, and storage is left unchanged.
            if (deltaResponse.previousVersion != deltaResponse.currentVersion) {
                MMECore.getInstance().storage.getSigfile("mwSigList")?.let { savedMwSigList ->
                    val mwSigFile: MalwareSigFile =
                            MMECore.getInstance().serializer.deserialize(
                                    savedMwSigList, MalwareSigFile::class.java
                            )
                    // All deletions run before all additions. A signature that is both deleted and
                    // added in the same delta therefore ends up present.
                    mwSigFile.let { mw ->

                        // remove delete matches from applications
                        it.groupDeltas.applications?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = arrayListOf<MalwareCategory>()
                                // deletedValues holds what is kept: every entry of that name
                                // except those equal to the deleted category. For example, with
                                // [A, B] stored under "X" and a deletion of A, the list becomes
                                // [B].
                                mw.malwareMap[category.name]?.forEach { m ->
                                    if (m != category) {
                                        deletedValues.add(m)
                                    }
                                }
                                // An empty result removes the name from the map, so no empty lists
                                // are saved. A name that was not present also ends up here, and
                                // the remove does nothing.
                                if (deletedValues.isEmpty()) {
                                    mw.malwareMap.remove(category.name)
                                } else {
                                    mw.malwareMap[category.name] = deletedValues
                                }
                            }
                        }

                        // remove delete matches from apps
                        it.groupDeltas.apps?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = mw.malwareMap[category.key]
                                    ?.onEach { m -> m.sigList.removeAll(category.value) }
                                    ?.filter { m -> m.sigList.isNotEmpty() || m.dexSigList.isNotEmpty() }
                                // The named signatures are removed from each category's sigList. A
                                // category survives only while it still has an app or dex
                                // signature, and the key is dropped once none survive.
                                if (deletedValues.isNullOrEmpty()) {
                                    mw.malwareMap.remove(category.key)
                                } else {
                                    mw.malwareMap[category.key] =
                                            deletedValues.toMutableList()
                                }

                            }
                        }

                        // remove delete matches from dexApps
                        it.groupDeltas.dexApps?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = mw.malwareMap[category.key]
                                    ?.onEach { m -> m.dexSigList.removeAll(category.value) }
                                    ?.filter { m -> m.sigList.isNotEmpty() || m.dexSigList.isNotEmpty() }
                                // Same as for apps, except that dexSigList is trimmed here. A
                                // category that still holds app signatures is kept.
                                if (deletedValues.isNullOrEmpty()) {
                                    mw.malwareMap.remove(category.key)
                                } else {
                                    mw.malwareMap[category.key] =
                                            deletedValues.toMutableList()
                                }

                            }
                        }
                        // add new additions from applications
                        it.groupDeltas.applications?.additions?.forEach { category ->
                            if (mw.malwareMap.containsKey(category.name)) {
                                // Equality is decided by MalwareCategory.equals. An equal entry is
                                // not added a second time.
                                mw.malwareMap[category.name]?.let { existingCategories ->
                                    if (!existingCategories.contains(category))
                                        existingCategories.add(category)
                                }
                            } else {
                                mw.malwareMap[category.name] =
                                        mutableListOf(category)
                            }
                        }

                        // add new additions from apps
                        it.groupDeltas.apps?.additions?.forEach { entry ->
                            val malwareCategory = MalwareCategory(
                                    entry.key, "", "",
                                    entry.value.toMutableList(),
                                    arrayListOf()
                            )
                            // New app signatures are wrapped in a category with empty second and
                            // third fields and no dex signatures.
                            if (mw.malwareMap.containsKey(entry.key)) {
                                // if matching signatures are already present for the category name then skip
                                mw.malwareMap[entry.key]?.let { malwareCategories ->
                                    var dexPresent = false
                                    // If any existing category under this name already holds any
                                    // of the new signatures, the whole addition is skipped. For
                                    // example, with stored sigList [a, b], an addition of [b, c]
                                    // adds nothing, so c is not added either.
                                    for (existingCategory in malwareCategories) {
                                        existingCategory.sigList.forEach { sig ->
                                            if (entry.value.contains(sig)) {
                                                dexPresent = true
                                            }
                                        }
                                    }
                                    // The new signatures are appended as a separate category, not
                                    // merged into an existing one.
                                    if (!dexPresent) {
                                        malwareCategories.add(malwareCategory)
                                    }
                                }
                            } else {
                                mw.malwareMap[entry.key] = mutableListOf(malwareCategory)
                            }
                        }

                        // add new additions from dexApps
                        it.groupDeltas.dexApps?.additions?.forEach { entry ->
                            val malwareCategory = MalwareCategory(
                                    entry.key, "", "",
                                    arrayListOf(),
                                    entry.value.toMutableList()
                            )
                            // Mirror of the apps additions, matched against dexSigList instead of
                            // sigList.
                            if (mw.malwareMap.containsKey(entry.key)) {
                                mw.malwareMap[entry.key]?.let { malwareCategories ->
                                    var dexPresent = false
                                    for (existingCategory in malwareCategories) {
                                        existingCategory.dexSigList.forEach { sig ->
                                            if (entry.value.contains(sig)) {
                                                dexPresent = true
                                            }
                                        }
                                    }
                                    if (!dexPresent) {
                                        malwareCategories.add(malwareCategory)
                                    }
                                }
                            } else {
                                mw.malwareMap[entry.key] = mutableListOf(malwareCategory)
                            }
                        }

                        // The merged file takes the delta's current version. The same version is
                        // then saved as "mwSigListVersion", so both stay in step.
                        mw.version = it.currentVersion
                        val mwSigText = MMECore.getInstance().serializer.serialize(
                                mw, MalwareSigFile::class.java
                        )
                        MMECore.getInstance().storage.putSigfile("mwSigList", mwSigText)
                        MMECore.getInstance().storage.putPlainText("mwSigListVersion", mw.version)
                    }
                }
            }
            // Maps the single normalized type to its current version. handlePayload merges this
            // map into its result.
            return signatureVersions
        }
    }

    /**
     * Writes the id only when its key is missing from the given box and the id can be read. Both
     * cases return quietly with no error.
     */
    internal suspend fun storeIdIfNeeded(colorBox: ColorBoxes, id: IDeviceId) {
        val core = MMECore.instance
        val storage = core.storage

        val key = id.storageKey
        if (storage.exists(colorBox, key)) {
            return
        }

        // An unreadable id is skipped, not reported, so a later call can try again.
        val deviceId = id.idOrNull() ?: return

        core.storage.putString(colorBox, id.storageKey, deviceId)
    }

    /**
     * The rest of initialization: the device identifiers checked against the stored server keys,
     * the device access status and the advertising id stored, then the other device ids.
     */
    private suspend fun completeInitialization(advertisingId: String?): InMobileResult<String> {
        // The result is passed by reference so that code inside the first scope can set it. It
        // starts as a default InMobileResult, which is returned if nothing replaces it.
        val resultRef = Ref.ObjectRef<InMobileResult<String>>()
        resultRef.element = InMobileResult()
        // coroutineScope waits for all of its children before it returns. The second scope
        // therefore starts only after this work is done.
        coroutineScope { LaunchAndAwaitCoroutine(resultRef, this@ApiCoreImpl, advertisingId)(this) }
        // Runs the identifier work for the black box. It cannot change the returned result,
        // because only resultRef.element is read afterwards.
        coroutineScope {
            FetchAllParallelCoroutine(this@ApiCoreImpl, ColorBoxes.COLORBOX_BLACK, MMECore.instance).run(this)
        }
        return resultRef.element
    }

    /**
     * The device access status is written only once. After a non-empty status has been saved,
     * every later call returns early.
     */
    internal suspend fun handleDeviceAccess() {
        Bio.trace()

        val storage = MMECore.instance.storage

        // Save the device access status if not present in storage
        if (storage.exists(ColorBoxes.COLORBOX_GREY, STORAGE_KEY_FINGERPRINT_LIST)) {
            return
        }

        Bio.trace()
        
        // Only save a non-empty device access status
        val fingerprintList = BiometricUtil.getDeviceAccessStatus()
        // An empty status is not saved, so the existence check above fails again and the next call
        // reads the status afresh.
        val size = fingerprintList.length
        if (size > 0) {
            Bio.trace()
            
            MMECore.instance.storage.putString(ColorBoxes.COLORBOX_GREY, STORAGE_KEY_FINGERPRINT_LIST, fingerprintList)
        }
    }

    /**
     * Stores one signature list from the server according to its type. Each branch saves the list
     * and its version under both a local key and a remote key. Unknown types are ignored.
     */
    private suspend fun storeSigList(data: SignatureData) {
        when (data.type) {
            "malwareV2" -> {
                // Any failure to read entry[0].applications, including an empty entry array, is
                // logged and ends the method without storing anything. A missing field also
                // returns.
                val sigListString = try {
                    data.entry[0].asJsonObject.get("applications")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                } ?: return

                // group the categories by name, keeping their order of appearance
                val malwareFileEntries =
                    MMECore.getInstance().serializer
                        .deserialize(sigListString.toString(), Array<MalwareCategory>::class.java)
                        .fold(mutableMapOf<String, MutableList<MalwareCategory>>()) { acc, new ->
                        if (!acc.containsKey(new.name)) {
                            // The map keeps insertion order, so names stay in the order they first
                            // appear. For example, [X1, Y, X2] gives X -> [X1, X2] and then Y ->
                            // [Y].
                            acc[new.name] = mutableListOf(new)
                        } else {
                            acc[new.name]?.add(new)
                        }
                        acc
                    }

                /**
                 * store in storage
                 */
                MMECore.getInstance().storage.putPlainText("mwSigListVersion", data.version)
                // The new file becomes both the local and the remote malware version, so later
                // version checks see them as equal.
                MMECore.getInstance().storage.putPlainText("remoteMwSigVersion", data.version)
                val sigFile = MalwareSigFile(data.version, malwareFileEntries)
                val sigFileString = MMECore.getInstance().serializer
                    .serialize(sigFile, MalwareSigFile::class.java)
                MMECore.getInstance().storage.putSigfile("mwSigList", sigFileString)
            }
            "malware" -> {
                // "apps" is looked up in entry[0] first and then in entry[1]. If entry[0] lacks it
                // and there is no second entry, the index error is logged and the result is null.
                val appSig = try {
                    data.entry[0].asJsonObject.get("apps")
                        ?: data.entry[1].asJsonObject.get("apps")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                }
                // "dexApps" is looked up the other way round: entry[1] first, then entry[0]. A
                // failure here still lets the apps signatures be stored.
                val dexSig = try {
                    data.entry[1].asJsonObject.get("dexApps")
                        ?: data.entry[0].asJsonObject.get("dexApps")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                }

                val malwareFileEntries: MutableMap<String, MutableList<MalwareCategory>> =
                    mutableMapOf()
                // Each element is an object whose first field maps a malware name to a package
                // name. Other fields in the same object are ignored.
                appSig?.asJsonArray?.forEach {
                    val name = it.asJsonObject.entrySet().iterator().next()
                    val malwareeName = name.key
                    val package_name = name.value.asString
                    when (malwareFileEntries.containsKey(malwareeName)) {
                        true -> {
                            // The package is appended to the name's first category, and the list
                            // is reset to that category alone. For example, {"X":"p1"} followed by
                            // {"X":"p2"} gives X -> [category with sigList p1, p2].
                            malwareFileEntries[malwareeName]?.get(0)?.let { category ->
                                category.sigList.add(package_name)
                                malwareFileEntries[malwareeName] = mutableListOf(category)
                            }
                        }
                        false -> {
                            malwareFileEntries[malwareeName] = mutableListOf(
                                MalwareCategory(
                                    malwareeName,
                                    "",
                                    "",
                                    mutableListOf(package_name),
                                    ArrayList()
                                )
                            )
                        }
                    }
                }

                // Dex signatures go into the same map. A name found in both arrays ends up as one
                // category holding both its package and its dex lists.
                dexSig?.asJsonArray?.forEach {
                    val name = it.asJsonObject.entrySet().iterator().next()
                    val malwareeName = name.key
                    val package_name = name.value.asString
                    when (malwareFileEntries.containsKey(malwareeName)) {
                        true -> {
                            malwareFileEntries[malwareeName]?.get(0)?.let { category ->
                                category.dexSigList.add(package_name)
                                malwareFileEntries[malwareeName] = mutableListOf(category)
                            }
                        }
                        false -> {
                            malwareFileEntries[malwareeName] = mutableListOf(
                                MalwareCategory(
                                    malwareeName,
                                    "",
                                    "",
                                    ArrayList(),
                                    mutableListOf(package_name)
                                )
                            )
                        }
                    }
                }
                // Marks that a list in this format was stored. generateDeltaRequestPayload reads
                // this key under the name VALUE_NAME and removes it.
                MMECore.getInstance().storage.putPlainText("malwareV1", "malwareV1")
                MMECore.getInstance().storage.putPlainText("mwSigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteMwSigVersion", data.version)
                val sigFile = MalwareSigFile(data.version, malwareFileEntries)
                val sigFileString = MMECore.getInstance().serializer
                    .serialize(sigFile, MalwareSigFile::class.java)
                MMECore.getInstance().storage.putSigfile("mwSigList", sigFileString)
            }
            "root" -> {
                // The whole SignatureData object is serialized again and saved as the root list;
                // its entries are not processed.
                val jsonString =
                    MMECore.getInstance().serializer.serialize(data, SignatureData::class.java)
                MMECore.getInstance().storage.putPlainText("rootSigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteRootSigVersion", data.version)
                MMECore.getInstance().storage.putSigfile("rootSigList", jsonString)
            }
            "log_config" -> {
                // The entries are joined with ", ". generateLogPayload later splits this text on
                // "," and trims each part, so {"a","b"} is read back as a and b.
                val jsonString = data.entry.joinToString { it.asString }
                MMECore.getInstance().storage.putPlainText("logConfigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteLogConfigVersion", data.version)
                MMECore.getInstance().storage.putPlainText("logConfigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteLogConfigVersion", data.version)
                MMECore.getInstance().storage.putSigfile("logConfigList", jsonString)
            }
        }
    }

    /**
     * A null id removes any id stored earlier, so a stale value is not kept.
     */
    internal suspend fun saveAdvertisingId(advertisingId: String?) {
        Bio.trace()
        val storage = MMECore.Companion.instance.storage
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
        // Both sides fall back to the text "null". A null applicationId therefore matches when
        // nothing is stored under this key.
        if ((applicationId ?: "null") != storage.getPlainText("L0D4^32", "null")) {
            return InMobileResult.errorResult(
                errInitParamChanged,
                "1108",
                "Parameters changed since last initialize"
            )
        }
        // There is no fallback here. A null accountGuid matches only when nothing is stored, and
        // any stored value mismatches.
        if (accountGuid != storage.getPlainText("K9M4b(q")) {
            return InMobileResult.errorResult(
                errInitParamChanged,
                "1108",
                "Parameters changed since last initialize"
            )
        }
        // initialize passes the trimmed server keys message as keyName. Any change to that message
        // fails with 1108, just like a changed account.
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

    /**
     * Parses and verifies the server keys message, then hands the parsed keys to KeySetupTask. The
     * task runs only after verification passes, and an invalid message leaves nothing written.
     */
    private suspend fun handleInit(
        applicationId: String?,
        accountGuid: String?,
        serverKeysJson: String?
    ): InMobileResult<String> {
        Bio.trace()
        var keys: ServerKeys? = null
        val errStr = "INTERNAL_ERROR"
        try {
            // A null serverKeysJson throws at the !! and is caught below. It therefore ends up
            // with the same 1511 result as malformed JSON.
            keys = MMECore.Companion.instance.serializer
                .deserialize(serverKeysJson!!, ServerKeys::class.java)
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
        // Code 1512 separates a bad signature from the parse failure, which gives 1511.
        val success = verifyServerKeys(keys).isSuccess
        Bio.trace()
        if (!success) {
            return InMobileResult.errorResult(
                errStr,
                "1512",
                "ServerKeyMessage is invalid"
            )
        }

        // The callers pass a non-null, non-empty accountGuid, so the !! here relies on that check
        // having been made first.
        coroutineScope {
            KeySetupTask(
                MMECore.Companion.instance.storage,
                applicationId,
                accountGuid!!,
                serverKeysJson!!,
                keys
            ).invoke(this)
        }
        Bio.trace()
        return InMobileResult(true)
    }

    // Checks that the SDK is initialized, registered and provisioned, then runs the biometric prompt.
    override suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean> {

        if (!MMECore.getInstance().isInitialized) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1501",
                "Device is not initialized"
            )
        }
        if (!MMECore.getInstance().isRegistered) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1462",
                "Device is not registered"
            )
        }

        // INMOBILE is checked first. INAUTHENTICATE is tried only when it is missing, and either
        // one is enough to go on.
        var hasEntitlement = hasEntitlement(Entitlements.INMOBILE)

        if (!hasEntitlement) {
            hasEntitlement = hasEntitlement(Entitlements.INAUTHENTICATE)
            // Opaque counter updates; the values are not used for the checks below
            if ((offset + progress) * progress % getModulusBase() != SERVER_NAME_CRYPTO) {
                progress = 34
                SERVER_NAME_CRYPTO = getStepValue()
            }

            if (!hasEntitlement) {
                // With divisor 2, getStepValue() gives (63+1)*63 = 4032, which is even. The left
                // side is 0, so this changes anything only when SERVER_NAME_CRYPTO is not 0.
                if ((getStepValue() + offset) * getStepValue() % divisor != SERVER_NAME_CRYPTO) {
                    progress = getStepValue()
                    SERVER_NAME_CRYPTO = 0
                }
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED", "1285",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // The BIOMETRICS entitlement is needed as well as one of the two SDK entitlements.
        val isBiometricsProvisioned = hasEntitlement(Entitlements.BIOMETRICS)

        if (!isBiometricsProvisioned) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_LICENSE: BIOMETRICS_NOT_PROVISIONED", "1465",
                "Biometrics is not provisioned for the SDK"
            )
        }

        // The coroutine stays suspended until promptBiometric calls back. The callback must be
        // called exactly once, because a second resume of the same continuation throws
        // IllegalStateException.
        return coroutineScope {
            suspendCoroutine { continuation ->
                // Trigger the biometric prompt
                callback.promptBiometric(activity, promptInfo) { result ->
                    continuation.resume(result) // Resume the coroutine with the biometric result
                }
            }
        }
    }

    /**
     * Generates the customer response payload for the given message and returns it serialized as UTF-8 bytes.
     */
    override suspend fun generateCustomerResponsePayload(
        inAuthenticateMessage: InAuthenticateMessage,
        response: String,
        eventId: String?,
        priority: String?
    ): InMobileResult<ByteArray> {
        return if (MMECore.getInstance().isInitialized) {
            val mme = MMECore.getInstance()

            coroutineScope {
                val evb = HashMap<String, String>()
                evb["type"] = "customer_messages_get"

                // Only the message's confirmationID is passed on; the other fields of
                // InAuthenticateMessage are not used here.
                val res = opaqueObjectCore.generateCustomerResponsePayload(
                    inAuthenticateMessage.confirmationID,
                    response,
                    eventId,
                    priority
                )
                // A failure keeps the core's error and has no bytes; a success has the Payload
                // JSON encoded as UTF-8. Unlike most methods here, there is no registration or
                // entitlement check.
                if (res.isSuccess) {
                    val json = mme.serializer.serialize(res.result, Payload::class.java)
                    InMobileResult(true, json.toByteArray(Charsets.UTF_8), null)
                } else
                    InMobileResult(false, null, res.error)
            }

        } else
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1136", "Device is not initialized")
    }

    override suspend fun generateDeltaRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray> {
        // The list is checked before the SDK state, so a null list gives 1215 even when the SDK is
        // not initialized.
        requestList.let {
            if (it.isNullOrEmpty()) {
                return InMobileResult.errorResult(
                    "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                    "1215",
                    "RequestSelectionList is null or empty"
                )
            } else {
                // Only the malware selectors are accepted here. A list with just "ROOT_SIG" fails
                // with 1216, although generateListRequestPayload would accept it.
                if (!(it.contains("MW_SIG") || it.contains("malware"))) {
                    return InMobileResult.errorResult(
                        "INVALID_REQUEST_SELECTION",
                        "1216",
                        "Selection list does not contain a valid value"
                    )
                }
            }
        }

        // Check if SDK is initialized before making the request
        if (!MMECore.getInstance().isInitialized) {
            // This value stays in the companion after the early return. On the next call without
            // INMOBILE, 97*97 % 2 = 1 differs from storagePut 0, so mState becomes 63. Then 63*63
            // % 2 = 1, so mState becomes 8 and storagePut 56.
            mState = 97
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1217",
                "Device is not initialized"
            )
        }

        // Check if device is registered before making the request
        if (!MMECore.getInstance().isRegistered) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1218",
                "Device is not registered"
            )
        }

        // Check if the InMobile entitlement is available before making the request
        val hasInMobileEntitlement = hasEntitlement(Entitlements.INMOBILE)
        // Error code 1220 is used only when both entitlements are missing.
        if (!hasInMobileEntitlement) {
            if ((done + mState) * mState % divisor != storagePut) {
                mState = getStepValue()
                storagePut = 34
            }
            if (mState * (done + mState) % divisor != 0) {
                mState = 8
                storagePut = 56
            }
            // Fall back to the InAuthenticate entitlement
            val hasInAuthenticateEntitlement = hasEntitlement(Entitlements.INAUTHENTICATE)
            if (!hasInAuthenticateEntitlement) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1220",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // Validate version format if provided
        if (version != null &&
            (!version.matches(VERSION_PATTERN))
        ) {
            // This pattern is looser than the one generateListRequestPayload checks next. For
            // example, "v1" passes here but fails there, and still returns 1202.
            return InMobileResult.errorResult(
                "INVALID_VERSION_FORMAT",
                "1202",
                "Invalid version format"
            )
        }

        val storage = MMECore.getInstance().storage
        if ((done + mState) * mState % divisor != getZeroValue()) {
            mState = 91
            storagePut = getStepValue()
        }
        // Looks for the marker that storeSigList writes after storing a list in the older
        // apps/dexApps format.
        val delta = storage.getPlainText(VALUE_NAME)

        // No stored malware value: build the payload in a new scope
        if (delta == null) {
            // Both branches build the same payload. When the marker is present it is removed
            // first, so it affects only one request.
            return coroutineScope {
                generateListRequestPayload(requestList, version)
            }
        } else {
            storage.removePlainText(VALUE_NAME)
        }
        return generateListRequestPayload(requestList, version)
    }

    /**
     * Checks the list, then the SDK state, entitlement, version and selection, and then runs
     * RequestPayloadWorker as the scope block. Each failure has its own code from 1196 to 1202.
     */
    override suspend fun generateListRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray> {
        // A null or empty list gives 1196 before any state check, so this error wins over
        // SDK_NOT_INITIALIZED.
        if (requestList.isNullOrEmpty())
            return InMobileResult.errorResult(
                "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                "1196",
                "RequestSelectionList is null or empty"
            )

        if (!MMECore.getInstance().isInitialized)
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1198", "Device is not initialized")

        if (!MMECore.getInstance().isRegistered)
            return InMobileResult.errorResult("INMOBILE_SDK_NOT_REGISTERED", "1199", "Device is not registered")

        // Either the InMobile or the InAuthenticate entitlement allows the request
        if (!hasEntitlement(Entitlements.INMOBILE)) {
            if (!hasEntitlement(Entitlements.INAUTHENTICATE)) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1201",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // Regex.matches needs the whole string to match. Only forms such as "3", "3.1" or "3.1.4"
        // pass, and "3.1-rc" fails with 1202.
        if (version != null && !versionPattern.matches(version))
            return InMobileResult.errorResult(
                "INVALID_VERSION_FORMAT",
                "1202",
                "Invalid version format"
            )


        // At least one known selector is needed. Other entries in the list are allowed to appear
        // alongside it.
        if (!(requestList.contains("LOG_CONFIG") ||
                    requestList.contains("ROOT_SIG") || requestList.contains("root") ||
                    requestList.contains("MW_SIG") || requestList.contains("malware"))
        )

            return InMobileResult.errorResult(
                "INVALID_REQUEST_SELECTION",
                "1197",
                "Selection list does not contain a valid value"
            )

        // The worker gets the list, this instance and the version as given; the last argument is
        // null.
        return coroutineScope(RequestPayloadWorker(requestList, this, version, null))
    }

    override suspend fun generateLogPayload(
        clientLogConfig:List<Snapshots>,
        includeAndroidMessageDigest: Boolean,
        customLog: Map<String, String>?,
        transactionId: String?,
        disclosureMap : Map<MMEConstants.DISCLOSURES, Boolean>?
    ): InMobileResult<ByteArray> {

        if (!MMECore.getInstance().isInitialized) {
            // core is not initialized
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1161", "Device is not initialized")
        }

        if (!MMECore.getInstance().isRegistered) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1162",
                "Device is not registered"
            )
        }

        // Either entitlement allows a log payload. Later, a missing INMOBILE narrows which logs
        // are collected.
        if (!hasEntitlement(Entitlements.INMOBILE) && !hasEntitlement(Entitlements.INAUTHENTICATE)) {
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1164",
                "InMobile is not provisioned for the SDK"
            )
        }

        // Saved in the shared companion field, so it stays for later calls and affects every
        // instance, not just this request.
        ApiCoreImpl.disclosureMap = disclosureMap


        val storage = MMECore.getInstance().storage
        // The stored list is split on "," and trimmed, and blank parts are dropped. Without a
        // stored list, nothing is requested.
        val requestedList = storage.getSigfile("logConfigList")
            ?.split(",")
            ?.map { it.trim()}
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // Server-disabled log names stored by handlePayload. Invalid JSON is logged and treated as
        // an empty list.
        var disabledLogsFromServerInstructionSet = storage.getString(ColorBoxes.COLORBOX_GREY, "disabledLogs")
            ?.let {
                val typeToken = object : TypeToken<MutableList<String>>() {}.type
                try{
                    MMECore.getInstance().serializer.deserialize<MutableList<String>?>(it, typeToken)
                }catch (e: PackageManager.NameNotFoundException)
                {
                    null
                }catch (e:Exception)
                {
                    e.bio()
                    null
                }
            } ?: emptyList()

        // with a client log config only the requested logs it names are kept
        val requestedLogs: Collection<String> = if (clientLogConfig.isNotEmpty()) {
            // A client config can only narrow what the server asked for. For example, requested
            // {a, b, c} and client {b, c, d} give {b, c}.
            clientLogConfig.map { it.clientLogName }.intersect(requestedList)
        } else {
            requestedList
        }
        val notProvidedList = requestedLogs
            .toMutableList()
        // without the InMobile entitlement only InAuthenticate logs are collected
        if (!hasEntitlement(Entitlements.INMOBILE)) {
            // Without INMOBILE, only the names FlavorHelper lists for InAuthenticate are kept.
            notProvidedList.retainAll(FlavorHelper.getInAuthenticateLogs())
        }

        // When both root checks are asked for, only the deep one is collected.
        if(notProvidedList.contains("root_check_logs") && notProvidedList.contains(
                "root_deep_check_logs")){
            notProvidedList.remove("root_check_logs")

        }

        // Disabled names are not collected but are reported in DisabledLogs. For example, with {b,
        // c} requested and c disabled, c is reported and only b becomes a snapshot.
        val requestedAndProvided = notProvidedList.intersect(disabledLogsFromServerInstructionSet).toList()
        // Names with no matching snapshot are dropped without an error.
        val requestedAndNotProvided: List<Snapshots> = notProvidedList.filterNot(disabledLogsFromServerInstructionSet::contains)
            .mapNotNull {
                MMECore.getInstance().snapshots.snapshotFromClientName(it)
            }


        // A message digest is included when the caller asks for one or when
        // "android_message_digest" is among the kept names.
        val logPayload = opaqueObjectCore.generateLogPayload(
            requestedAndNotProvided,
            includeAndroidMessageDigest || notProvidedList.contains("android_message_digest"),
            customLog,
            transactionId,
            DisabledLogs(requestedAndProvided)
        )

        if(!logPayload.isSuccess){
            return InMobileResult(false, error = logPayload.error)
        }

        // String.toByteArray with no argument uses UTF-8 in Kotlin, so the bytes match the other
        // payload methods.
        return InMobileResult(true, MMECore.getInstance().serializer.serialize(logPayload.result, Payload::class.java).toByteArray())
    }

    // Builds the pending-messages request and returns the serialized payload as UTF-8 bytes.
    override suspend fun generatePendingMessagesRequest(): InMobileResult<ByteArray> {
        // Only initialization is checked; there is no registration or entitlement check. A failed
        // build keeps the core's error.
        if (MMECore.getInstance().isInitialized) {
            val core = MMECore.getInstance()
            return coroutineScope {
                val result =
                    opaqueObjectCore.generatePendingMessagesRequest()
                if (result.isSuccess) {
                    val serialized =
                        core.serializer.serialize(result.result, Payload::class.java)
                    InMobileResult(true, serialized.toByteArray(Charsets.UTF_8))
                } else {
                    InMobileResult(error = result.error)
                }
            }
        } else {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
    }

    override suspend fun generateRegistration(
        customLog: Map<String, String>?,
        deviceToken: String?,
        includeDeviceToken: Boolean
    ): InMobileResult<ByteArray> {
        if (!MMECore.getInstance().isInitialized) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
        // The serializer comes from the instance taken before entering the scope
        val mmeCore = MMECore.getInstance()
        // There is no registration or entitlement check, since this payload is what registers the
        // device. handlePayload later marks the device registered.
        return coroutineScope {
            val regPayloadResult = opaqueObjectCore.generateRegistrationPayload(
                customLog,
                deviceToken
            )

            when (regPayloadResult.isSuccess) {
                false -> InMobileResult<ByteArray>(error = regPayloadResult.error)
                true -> InMobileResult(
                    true,
                    mmeCore.serializer.serialize(
                        regPayloadResult.result,
                        Payload::class.java
                    ).toByteArray(Charsets.UTF_8)
                )
            }
        }
    }

    /**
     * Unlike the other builders, this one checks neither initialization nor entitlements.
     */
    override suspend fun generateUbaPayload(payload: String): InMobileResult<ByteArray?> {
        if (payload.isBlank()) {
            return InMobileResult.errorResult("Uba Payload is empty", "", "")
        }
        val ubaResult = opaqueObjectCore.generateUbaPayload(payload)
        if (!ubaResult.isSuccess) {
            return InMobileResult<ByteArray?>(error = ubaResult.error)
        }
        // A successful build with no Payload is returned as a result with no bytes, not as an
        // error.
        val ubaPayloadData: Payload = ubaResult.result as Payload?
            ?: return InMobileResult<ByteArray?>(result = null)
        return InMobileResult<ByteArray?>(
            result = MMECore.getInstance().serializer
                .serialize(ubaPayloadData, Payload::class.java)
                .toByteArray(Charsets.UTF_8)
        )
    }

//region APIs
    override suspend fun generateUnRegistration(): InMobileResult<ByteArray> {
        // Builds the unregister payload and then wipes local state. The result depends on whether
        // the SDK had stored init parameters before the wipe.
        return coroutineScope {
            // A failure while building the payload does not stop the local cleanup below
            val unregistrationResult = try {
                val payloadResult = opaqueObjectCore.generateUnregisterPayload()
                if (!payloadResult.isSuccess) {
                    // An unsuccessful result returns here, before the cleanup, so local data is
                    // kept. Only an exception reaches the cleanup with a result that has no bytes.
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
            // Read before the removals below, because they delete this key.
            val initialized = MMECore.getInstance().storage.getPlainText("L0D4^32") != null
            val mmeCore = MMECore.getInstance()

            val storage = mmeCore.storage
            storage.removePlainText("L0D4^32")
            storage.removePlainText("K9M4b(q")
            storage.removePlainText("Q@843cU")
            mmeCore.isInitialized = false
            mmeCore.isRegistered = false
            // The flags are cleared first, so no method sees the SDK as initialized while storage
            // is being destroyed.
            mmeCore.storage.destroy()
            mmeCore.crypto.destroyKey("SDK_RSA_KEYS")

            try {
                // A relative path. A failure to find or delete the file does not change the
                // result.
                val meshDatabase = File("mesh.db")
                if (meshDatabase.exists()) {
                    meshDatabase.delete()
                }
            } catch (e: Exception) {
                // Failing to delete the database file is ignored
            }
            // The cleanup has already run even when the SDK was not initialized, and the caller
            // still gets 1269.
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

    /**
     * Saves the new token locally before the payload is built. isDeviceTokenUpdated compares
     * against this saved value.
     */
    override suspend fun generateUpdateDeviceTokenPayload(deviceToken: String?): InMobileResult<ByteArray> {
        val mmeCore = MMECore.getInstance()
        if (!mmeCore.isInitialized) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
        val storage: ISecureStorage = MMECore.getInstance().storage
        // A null token throws here, after the init check and before anything is stored.
        val bytes = deviceToken!!.toByteArray(Charsets.UTF_8)
        val step = guardState
        if ((offset + step) * step % getModulusBase() != stateB) {
            guardState = getStepValue()
            stateB = 98
        }
        // The token is stored even if UpdateDeviceTokenLambda then fails, so a later
        // isDeviceTokenUpdated reports the new token as current.
        storage.putBytes(
            ColorBoxes.COLORBOX_GREY,
            "ia_device_token",
            bytes
        )
        val core: IMMECore = MMECore.getInstance()
        val result = coroutineScope(UpdateDeviceTokenLambda(this, deviceToken, core))
        if ((guardState + getOneValue()) * guardState % modulus != stateB) {
            guardState = getStepValue()
            stateB = getStepValue()
        }
        return result
    }

    /**
     * Function call to fetch the version of the list.
     * @param listType: Type of List for which the version is to be fetched.
     * @return the InMobileResult object.
     */
    override suspend fun getListVersion(
        listType: String
    ): InMobileResult<String> {
        // listType is a non-null String, so this only rejects "" with 1235.
        return if (listType.isNullOrEmpty()) {
            InMobileResult.errorResult(
                "MISSING_PARAMETER : LIST_TYPE",
                "1235",
                "ListType is null or empty"
            )
        } else {
            val step = guardState
            // guardState starts at 35 in init, and 35*36 = 1260 is even, so the branch does not
            // run.
            if (step * (getOneValue() + step) % modulus != 0) {
                guardState = 20
                stateB = 41
            }
            if (!MMECore.getInstance().isInitialized) {
                InMobileResult.errorResult(
                    "SDK_NOT_INITIALIZED",
                    "1236",
                    "Device is not initialized"
                )
            } else {
                val mmeCore = MMECore.getInstance()
                val nextStep = guardState
                if (nextStep * (offset + nextStep) % modulus != 0) {
                    guardState = 86
                    stateB = getStepValue()
                }
                if (!mmeCore.isRegistered) {
                    InMobileResult.errorResult(
                        "INMOBILE_SDK_NOT_REGISTERED",
                        "1237",
                        "Device is not registered"
                    )
                } else {
                    // The version lookup runs only when the SDK is initialized and registered. No
                    // entitlement is checked.
                    coroutineScope { sigVersionLookup(listType) }
                }
            }
        }
    }

    /**
     * Function call to get Malware Detection results.
     * @return the InMobileResult object.
     */
    override suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog> {
        if (!MMECore.getInstance().isInitialized) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1328",
                "Device is not initialized"
            )
        } else if (!MMECore.getInstance().isRegistered) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1329",
                "Device is not registered"
            )
        } else if (!hasEntitlement(Entitlements.INMOBILE)) {
            val hasInAuthenticate = hasEntitlement(Entitlements.INAUTHENTICATE)
            val step = guardState
            if (step * (offset + step) % modulus != 0) {
                guardState = getStepValue()
                stateB = 55
            }
            if (!hasInAuthenticate) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1285",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }
        // Runs after the three checks; either INMOBILE or INAUTHENTICATE is enough.
        return coroutineScope { MalwareResultFetcher().fetch() }
    }

    /**
     * Returns the lazily created opaque object core.
     */
    internal fun getOpaqueObjectCore(): IOpaqueObjectCore {
        // Reading the property creates the core on the first call. The counter checks afterwards
        // do not change the value returned.
        val value = opaqueObjectCore
        val step = guardState
        if (step * (offset + step) % modulus != 0) {
            guardState = getStepValue()
            stateB = getStepValue()
            val nextStep = guardState
            if (nextStep * (offset + nextStep) % modulus != 0) {
                guardState = 51
                stateB = 4
            }
        }
        return value
    }

    /**
     * Get Root Detection [RootLog] result
     *
     * @param detectHiddenBinaries [Boolean] flag for detect suspicious binaries like su tool
     * @return [RootLog] result, or an error result otherwise
     */
    override suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog> {
        if(!MMECore.getInstance().isInitialized)
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1313", "Device is not initialized")

        if(!MMECore.getInstance().isRegistered)
            return InMobileResult.errorResult("INMOBILE_SDK_NOT_REGISTERED", "1314", "Device is not registered")

        // Can get root detection state only with InMobile or InAuthenticate
        // entitlement. Otherwise, return an error
        if (!hasEntitlement(Entitlements.INMOBILE) &&
            !hasEntitlement(Entitlements.INAUTHENTICATE))
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )

        // Runs root detection inside a child coroutine scope
        return coroutineScope {
            // The flag is passed straight to the coroutine that collects the root log.
            RootLogCoroutine(detectHiddenBinaries)()
        }
    }

    // Payload handling: routes each response object by its type and stores its results.
    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>> {
        // Initialization is checked first, so an empty array on an uninitialized SDK gives 1254,
        // not 1253.
        if (!MMECore.instance.isInitialized) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1254",
                "Device is not initialized"
            )
        }
        if (opaqueObject.isEmpty()) {
            return InMobileResult.errorResult("MISSING_PARAMETER : OPAQUE_OBJECT", "1253", "OpaqueObject is null or empty")
        }
        val core = MMECore.instance
        // The core decodes the bytes into response objects. Processing stops only when it fails
        // and also has no result; a failed result that still has objects is processed.
        val opaqueObjectCache = opaqueObjectCore.handlePayload(opaqueObject)
        if (!opaqueObjectCache.isSuccess && opaqueObjectCache.result == null) {
            return InMobileResult(error = opaqueObjectCache.error)
        }
        val resultMap = mutableMapOf<String, Any>()
        // Objects are handled in order and each one stores its own data at once. An early return
        // leaves the earlier objects stored.
        opaqueObjectCache.result!!.getObjs().forEach { obj ->
            if (obj.getType() == "signature_list") {
                val data =
                    core.serializer.deserialize(obj.getData().toString(), SignatureData::class.java)
                storeSigList(data)
                // The key is normalized the same way as in handleDeltaResponse, so a "malwareV2"
                // list is reported under "malware".
                resultMap[data.type.replace("malwareV2", "malware")] = data.version
            } else if (obj.getType() == "error") {
                val data = core.serializer.deserialize(obj.getData().toString(), ErrorData::class.java)
                // An expired license stops processing at once, and the device is not marked
                // registered. Other error types are only logged.
                if (data.type == "license_expired") {
                    return InMobileResult.errorResult(
                        "SDK_LICENSE: NOT FOUND",
                        "1257",
                        "SDK license is expired or does not exist"
                    )
                } else {
                    Bio.e("HandlePayload error: ${data.type}")
                }
            } else if (obj.getType() == "registration_response") {
                val data =
                    core.serializer.deserialize(
                        obj.getData().toString(),
                        RegistrationResponse::class.java
                    )
                // The lists are stored first. The versions reported come from the response's own
                // version map, not from the stored lists.
                data.signatureList.forEach { storeSigList(it.data) }
                data.versions.forEach { pair ->
                    resultMap[pair.key] = pair.value
                }

                // A missing broadcast key section is skipped. Present pairs are written as-is into
                // the black box.
                data.broadcastkey?.data?.forEach { pair ->
                    core.storage.putString(ColorBoxes.COLORBOX_BLACK, pair.key, pair.value)
                }
            } else if (obj.getType() == "customer_messages") {
                // Both the full data and the items array are returned as JSON text, and only when
                // items is an array.
                val items = obj.getData().asJsonObject.get("items")
                if (items.isJsonArray) {
                    resultMap["result"] = obj.getData().toString()
                    resultMap["messages"] = obj.getData().asJsonObject.get("items").toString()
                }
            } else if (obj.getType() == "response_delta") {
                // A key from the delta replaces the same key set by an earlier object in this
                // payload.
                resultMap.putAll(handleDeltaResponse(obj))
            }
            else if (obj.getType() == "broadcast_key_set"){
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                val keys: HashMap<String, String> = core.serializer.deserialize(obj.getData().toString(),
                    type)

                // Every pair is written to the black box under the server's key name, replacing
                // any earlier value.
                keys.forEach{pair ->
                    core.storage.putString(
                        ColorBoxes.COLORBOX_BLACK,
                        pair.key,
                        pair.value
                    )
                }
            } else if (obj.getType() == "server_signature_list_version") {
                // Only the remote versions are updated. Comparing them with the local
                // "...ListVersion" values shows which lists are out of date.
                val signatureVersions = core.serializer
                    .deserialize(obj.getData().toString(), SigFileVersions::class.java)
                core.storage.putPlainText(
                    "remoteRootSigVersion",
                    signatureVersions.latestRootVersion
                )
                core.storage.putPlainText(
                    "remoteMwSigVersion",
                    signatureVersions.latestMalwareVersion
                )
                core.storage.putPlainText(
                    "remoteLogConfigVersion",
                    signatureVersions.latestLogConfigVersion
                )
            } else if (obj.getType() == "server_instruction_set") {
                val serverInstructions =
                    core.serializer.deserialize(
                        obj.getData().toString(),
                        ServerInstructionSet::class.java
                    )
                // hasEntitlement reads this value back and parses it as a JSON list of strings.
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "entitlements",
                    serverInstructions.license.entitlements.toString()
                )
                // generateLogPayload reads this value back and parses it as a JSON list of names.
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "disabledLogs",
                    serverInstructions.settings.disabledLogs.toString()
                )
                core.storage.putString(
                    ColorBoxes.COLORBOX_BLACK,
                    "replayDetectionStatus",
                    serverInstructions.settings.replayDetection.status
                )
                // The threshold is multiplied by 1000 before it is stored as text.
                core.storage.putString(
                    ColorBoxes.COLORBOX_BLACK,
                    "replayDetectionThreshold",
                    (serverInstructions.settings.replayDetection.thresholdTime * 1000).toString()
                )
            }
        }
        // Any payload that reaches this line marks the device registered, whatever types it held.
        // initialize reads this flag back on the next start.
        core.storage.putString(ColorBoxes.COLORBOX_GREY, "a_registeredState", "true")
        core.isRegistered = true
        return InMobileResult(true, resultMap)
    }

    /**
     * Returns defaultToTrue when no entitlements are stored. Otherwise returns true if the
     * entitlement is listed, or if the stored list is empty and defaultToTrue is set.
     */
    override suspend fun hasEntitlement(entitlement: Entitlements, defaultToTrue: Boolean): Boolean {
        val json: String? = MMECore.instance.storage.getString(ColorBoxes.COLORBOX_GREY, "entitlements")
        if ((offset + guardState) * guardState % modulus != getZeroValue()) {
            guardState = 67
            stateB = 84
        }
        if (guardState * (offset + guardState) % modulus != 0) {
            guardState = 41
            stateB = 71
        }

        // Only a missing value falls back to the default. A stored value is always parsed, and
        // invalid JSON throws from deserialize.
        if (json == null) return defaultToTrue

        val type: Type = object : TypeToken<List<String>>() {}.type
        // For example, with "[]" stored: defaultToTrue true gives true and false gives false. With
        // ["x"] stored and the entitlement not listed, the result is false either way.
        val entitlements: List<String>? = MMECore.instance.serializer.deserialize(json, type)

        // Without stored entitlements the default decides; otherwise the entitlement must be listed
        return !(((!defaultToTrue || !entitlements.isNullOrEmpty()) &&
                (entitlements?.contains(entitlement.value) != true)))
    }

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

        // A failed dependency check stops initialization only when it has an error. A failed
        // result without one is ignored.
        var result = CheckExistsReqDependencies.checkSDKDependencies()
        if (!result.isSuccess && result.error != null) {
            return result
        }

        val fridaServerFile = File("/data/local/tmp/frida-server")
        val fridaServerFile2 = File(("/data/local/tmp/re.frida.server"))

        // Initialization goes on only when neither file under /data/local/tmp exists. Otherwise it
        // ends with 1110 and isInitialized false.
        if (!fridaServerFile.exists() && !fridaServerFile2.exists()) {


            if (accountGuid.isNullOrEmpty()) {
                return InMobileResult.errorResult("MISSING_PARAMETER : ACCOUNT_GUID","1102", "AccountGUID is null or empty during initialize")
            }

            if (serverKeysMessage == null || serverKeysMessage.isEmpty()) {
                return InMobileResult.errorResult("MISSING_PARAMETER : SERVER_KEYS_MESSAGE","1103", "ServerKeysMessage is null or empty during initialize")
            }

            // Control characters are removed from the account and application ids. The server keys
            // text is only trimmed.
            val accountGuidTrim = accountGuid.stripIsoControlChars()!!
            val applicationIdTrim = applicationId.stripIsoControlChars()
            // String(ByteArray) in Kotlin decodes as UTF-8.
            val serverKeysMessageTrim = String(serverKeysMessage).trim()

            // Init storage
            MMECore.getInstance().storage.initialize()

            // Storage must already be initialized here, because the comparison reads the values
            // saved by the last initialize.
            if (checkInitParams) {
                val validationResult = validateSameInitParams(applicationIdTrim, accountGuidTrim, serverKeysMessageTrim)
                if (!validationResult.isSuccess) {
                    Bio.trace()
                    MMECore.getInstance().isInitialized = false
                    return validationResult
                }
            }

            // Any failure clears isInitialized. A failure without an error is reported as 1106.
            result = handleInit(applicationIdTrim, accountGuidTrim, serverKeysMessageTrim)
            if (!result.isSuccess) {
                MMECore.getInstance().isInitialized = false
                if (result.error != null) {
                    return result
                }
                return InMobileResult.errorResult("INTERNAL_ERROR", "1106", "Internal error during initialize")
            }

            // Runs the remaining initialization work and waits for its result
            var initResult = InMobileResult<String>()
            // If the remaining steps fail, their result is returned as it is, and isInitialized is
            // not set.
            coroutineScope {
                initResult = completeInitialization(advertisingId)
            }
            if (!initResult.isSuccess) {
                return initResult
            }

            Bio.trace()
            MMECore.getInstance().isInitialized = true
            // The stored text "true" gives true, and null or any other text gives false. A device
            // stays registered across restarts once handlePayload has saved the flag.
            MMECore.getInstance().isRegistered =  MMECore.getInstance().storage.getString(
                ColorBoxes.COLORBOX_GREY, "a_registeredState"
            ).toBoolean()
            return InMobileResult(true, "SUCCESS", null)
        }

        Bio.trace()
        MMECore.getInstance().isInitialized = false
        return InMobileResult.errorResult("INITIALIZE_FAILED", "1110", "Initialize failed")
    }

    override suspend fun isBiometricsEnrolled(): InMobileResult<Boolean> {
        if (!MMECore.getInstance().isInitialized) return InMobileResult.errorResult(
            "SDK_NOT_INITIALIZED",
            "1501",
            "Device is not initialized"
        )
        // Only initialization is checked. No entitlement is needed to ask about enrollment.
        val state = coroutineScope { BiometricAvailabilityCoroutine()() }
        val current = stateA
        if ((offset + current) * current % modulus != stateB) {
            stateA = getStepValue()
            stateB = getStepValue()
        }
        return state
    }

    override suspend fun isDeviceTokenUpdated(deviceToken: String?): InMobileResult<Boolean> {
        val current = stateA
        if ((offset + current) * current % getModulusBase() != stateB) {
            stateA = getStepValue()
            stateB = 73
        }
        if (!MMECore.getInstance().isInitialized) {
            // Obfuscation filler: each loop throws at once and only the counter updates remain
            var divisor = 2
            // Each try body throws on its first pass: division by zero, then a negative array
            // size. stateA ends at 29 before the error 25297. The local divisor hides the
            // companion field of the same name, which keeps its value 2.
            try {
                while (true) {
                    divisor /= 0
                }
            } catch (e: Exception) {
                stateA = 95
                try {
                    while (true) {
                        divisor /= 0
                    }
                } catch (e2: Exception) {
                    stateA = 22
                    try {
                        while (true) {
                            IntArray(-1)
                        }
                    } catch (e3: Exception) {
                        stateA = 29
                    }
                }
            }
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "25297",
                "Device is not initialized"
            )
        }
        val value = MMECore.getInstance().storage.getString(ColorBoxes.COLORBOX_GREY, "ia_device_token")
        // A null deviceToken throws here. With no stored token the comparison fails, so the result
        // is a success with value false.
        return if (!value.equals(deviceToken!!)) InMobileResult(
            true,
            false
        ) else InMobileResult(
            true, true
        )
    }

    override suspend fun isRegistered(): InMobileResult<Boolean> {
        if (!MMECore.getInstance().isInitialized) {
            // stateA*(stateA+1) % 2 is 0, so the first branch runs only when stateB is not 0.
            if ((stateA + getOneValue()) * stateA % modulus != stateB) {
                stateA = 99
                stateB = getStepValue()
            }
            val current = stateA
            if (current * (offset + current) % getModulusBase() != 0) {
                stateA = getStepValue()
                stateB = 59
            }
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1149",
                "Device is not initialized"
            )
        }
        // A registered state can only be read once the SDK is initialized.
        return coroutineScope { RegisteredStateReader()() }
    }


/*
 * Upgrade flow: checks the guard values, validates the account and server key inputs,
 * resets the stored state, starts initialization and then creates the registration.
 */
    private object ResetAndReinitialize {
        /**
         * Fixed numbers used only inside upgrade's reset block.
         */
        fun constantThirtyEight(): Int = 38
        fun constantOne(): Int = 1
        fun constantZero(): Int = 0
        fun constantTwo(): Int = 2
    }

    /**
     * Wipes all local SDK data, initializes again with the new parameters, and returns a fresh
     * registration payload. The wipe happens before initialize runs, so a failed initialize leaves
     * the SDK uninitialized.
     */
    override suspend fun upgrade(
        accountGuid: String?, serverKeysMessage: ByteArray?, applicationId: String?,
        advertisingId: String?,
        deviceToken: String?
    ): InMobileResult<ByteArray?> {
        val savedState = guardState
        val step = getOneValue()
        // guardState 35, offset 1 and modulus 2 give 36*35 = 1260, which is even, so this runs
        // only when stateB is not 0.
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
            return InMobileResult.errorResult(
                "MISSING_PARAMETER : ACCOUNT_GUID",
                "1123",
                "AccountGUID is null or empty during initialize"
            )
        }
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
                // The flags are cleared before anything is deleted, so no method sees an
                // initialized SDK during the wipe.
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
                // Written before storage.destroy below.
                storage.putString(sseUpgrade2Key, boxKey, "false")

                // remove all data in storage
                MMECore.instance.storage.destroy()

                // destroy previous keys
                MMECore.instance.crypto.destroyKey("SDK_RSA_KEYS")
                try {
                    if (File("mesh.db").exists()) {
                        File("mesh.db").delete()
                    }
                } catch (e: Exception) {
                }
            }
            // initialize with new parameters
            val result = initialize(accountGuid, serverKeysMessage, applicationId, advertisingId)
            // The error from initialize gets the code 25209 in front, so callers can tell it came
            // from upgrade.
            if (!result.isSuccess) {
                return@coroutineScope InMobileResult<ByteArray?>(
                    false,
                    null,
                    result.error?.prependCode("25209")
                )
            }
            // The device token goes into the registration only when one was given.
            return@coroutineScope generateRegistration(
                null,
                deviceToken, deviceToken != null
            )
        }
    }

    /**
     * Attempt to protect a secret by storing it to white box storage provided by InMobile.
     * @param name The secret name
     * @param data The secret value
     * @param protectionPolicies Information describing the protections used to store the data securely
     */
    override suspend fun whiteBoxCreateItem(
        name: String,
        data: ByteArray?,
        protectionPolicies: Array<WhiteboxPolicy>,
    ): InMobileResult<String> {
        // make sure MME is initialized
        val mme = MMECore.getInstance()
        // Only the init check and the entitlement check run here. The item itself is made by the
        // overload that takes the core.
        if (!mme.isInitialized) {
            return InMobileResult.errorResult(
                message = "SDK_NOT_INITIALIZED",
                code = "1345",
                cause = "Device is not initialized"
            )
        }

            // check entitlements
            if (!hasEntitlement(
                    Entitlements.INMOBILE
                ) && !hasEntitlement(Entitlements.INAUTHENTICATE)
            ) return InMobileResult.errorResult(
                message = "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                code = "1285",
                cause = "InMobile is not provisioned for the SDK"
            )
        // The policies array is spread into the vararg parameter of the overload.
        return coroutineScope {
            whiteBoxCreateItem(mme = mme, name = name, data = data, *protectionPolicies)
        }
    }

    /**
     * Delete a secret from white box storage.
     * @param name The secret name
     * @param protectionPolicies Information describing the protections used to delete the data securely
     */
    override suspend fun whiteBoxDestroyItem(
        name: String,
        protectionPolicies: Array<WhiteboxPolicy>,
    ): InMobileResult<String> {
        // make sure MME is initialized
        val mme = MMECore.getInstance()
        if (!mme.isInitialized) {
            return InMobileResult.errorResult(
                message = "SDK_NOT_INITIALIZED",
                code = "1395",
                cause = "Device is not initialized"
            )
        }

            // check entitlements
            if (!hasEntitlement(
                    Entitlements.INMOBILE
                ) && !hasEntitlement(Entitlements.INAUTHENTICATE)
            ) return InMobileResult.errorResult(
                message = "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                code = "1285",
                cause = "InMobile is not provisioned for the SDK"
            )
        // As for creation, the policies are spread into the vararg parameter.
        return coroutineScope {
            whiteBoxDestroyItem(mme = mme, name = name, *protectionPolicies)
        }
    }

    /**
     * 从WhiteBox读取数据
     * @param name WhiteBox条目名称
     * @param policies 限制策略数组
     * @return InMobileResult<ByteArray> 读取的数据字节数组
     */
    override suspend fun whiteBoxReadItem(
        name: String,
        policies: Array<WhiteboxPolicy>,
    ): InMobileResult<ByteArray?> {
        // Reads an item only when the SDK is initialized and has either entitlement. The
        // readBytesIfExists name indicates a missing item is not read.
        val mmeCore = MMECore.getInstance()

        // 检查SDK是否已初始化
        if (!mmeCore.isInitialized) {
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1379", "Device is not initialized")
        }

        // 检查Entitlements('INMOBILE'或'INAUTHENTICATE')
        if (!hasEntitlement(Entitlements.INMOBILE) && !hasEntitlement(Entitlements.INAUTHENTICATE))
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )

        // 在协程作用域中读取
        return coroutineScope { mmeCore.readBytesIfExists(name, policies) }
    }

    override suspend fun whiteBoxUpdateItem(
        name: String,
        data: ByteArray?,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String> {
        // outerGuardBase and outerGuardValue start at 0, so the product is 0, which equals
        // guardTarget; nothing changes unless these fields have been modified.
        val guardValue = outerGuardValue
        if ((outerGuardBase + guardValue) * guardValue % outerGuardModulus != guardTarget()) {
            outerGuardValue = guardNext()
            outerGuardSpare = guardNext()
        }

        val core: IMMECore = MMECore.getInstance()
        if (!core.isInitialized) {
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1362", "Device is not initialized")
        }

        if (!hasEntitlement(Entitlements.INMOBILE) &&
            !hasEntitlement(Entitlements.INAUTHENTICATE)
        ) {
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )
        }

        // Runs the update within its own coroutine scope
        return coroutineScope {
            // Calls the core's own update method with the arguments as given.
            core.whiteBoxUpdateItem(name, data, policies)
        }
    }

    

    /**
     * Static state shared by all instances: the guard counters, the disclosure map and the
     * patterns. It lasts for the life of the process.
     */
    companion object {
        /**
         * Set by generateLogPayload and read through this getter. The extra counter work in the
         * accessors never changes the map stored or returned.
         */
        internal var disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>? = null
            get() {
                val map = field
                // guardFour*(1+guardFour) % 2 is 0 for any guardFour, so reading leaves the
                // counters as they were.
                if (guardFour * (guardOne + guardFour) % guardTwo != 0) {
                    guardFour = 73
                    guardOne = sentinelValue()
                }
                return map
            }
            set(map) {
                // guardFour is set to 50, and 51*50 = 2550 % 2 = 0 equals guardThree 0, so the
                // branch does not run.
                guardFour = 50
                field = map
                if ((guardOne + guardFour) * guardFour % guardTwo != guardThree) {
                    guardFour = sentinelValue()
                    guardThree = sentinelValue()
                }
            }
        private val versionPattern = Regex("((\\d+)\\.(\\d+)\\.(\\d+))|((\\d+)\\.(\\d+))|(\\d+)")
        /**
         * Plain-text key of the saved server keys message. handleDeviceIdentifiers reads it, and
         * the other methods use the same literal.
         */
        const val PREF_SERVER_KEYS_MSG = "Q@843cU"
        /**
         * Same text as the literal the account guid is compared against and removed under.
         */
        const val PREF_ACCOUNT_GUID = "K9M4b(q"
        // Guard counters, re-checked and updated throughout this class
        @JvmField
        var stateB: Int = 0
        /**
         * Set to 2 in init. Because x*(x+1) is always even, the checks that use it give 0.
         */
        @JvmField
        var modulus: Int = 0
        @JvmField
        var offset: Int = 0
        @JvmField
        var guardState: Int = 0
        /**
         * guardState 35, offset 1, modulus 2 give (1+35)*35 = 1260, which is even. Both branches
         * compare 0 with 0 and skip, so guardState stays 35 and stateB 0.
         */
        init{
            guardState = 35
            offset = 1
            modulus = 2

            val initialProduct = (guardState + offset) * guardState
            if ((offset + guardState) * guardState % modulus != stateB){
                guardState = getStepValue()
                stateB = 20
            }

            if (initialProduct % modulus != 0){
                guardState = 18
                stateB = 20
            }
        }
        /**
         * Always returns 63, which the methods assign to counters.
         */
        @JvmStatic
        fun getStepValue() : Int{
            val r = 62 + 1
            return r
        }
        @JvmField
        var stateA = 0
        /**
         * Used as the modulus by the checks in authenticate and generateDeltaRequestPayload.
         */
        @JvmField
        var divisor = 2
        @JvmField
        var progress = 0
        @JvmField
        var SERVER_NAME_CRYPTO = 0
        @JvmField
        var done = 0
        @JvmField
        var mState = 0
        @JvmField
        var storagePut = 0
        /**
         * Marker key written by storeSigList for lists in the older apps/dexApps format and
         * removed by generateDeltaRequestPayload.
         */
        private const val VALUE_NAME = "malwareV1"
        /**
         * Letters, digits, dots, underscores and hyphens only. Used by generateDeltaRequestPayload
         * before the stricter versionPattern check.
         */
        private val VERSION_PATTERN = "^[a-zA-Z0-9._-]+\$".toRegex()
        // Integrity guard counters kept on the outer class
        @JvmField
        var outerGuardModulus: Int = 2
        /**
         * Starts at 0, as does outerGuardValue, so whiteBoxUpdateItem's first check compares 0
         * with guardTarget 0.
         */
        @JvmField
        var outerGuardBase: Int = 0
        @JvmField
        var outerGuardValue: Int = 0
        @JvmField
        var outerGuardSpare: Int = 0
        /**
         * Counters used only by the disclosureMap getter and setter.
         */
        var guardOne: Int = 1
        var guardTwo: Int = 2
        var guardThree: Int = 0
        var guardFour: Int = 62
        /**
         * Assigned to guardFour and guardThree when the setter's check does not match.
         */
        fun sentinelValue() = 34
        // Constants the guard checks above read.
        fun getZeroValue() = 0
        /**
         * Fixed values that the guard checks read in place of literals: 0, 1, 2, 0 and 43.
         */
        fun getOneValue() = 1
        fun getModulusBase() = 2
        fun guardTarget() = 0
        fun guardNext() = 43
    }
}

//endregion

private const val STORAGE_KEY_FINGERPRINT_LIST = "a_fingerprintList"
