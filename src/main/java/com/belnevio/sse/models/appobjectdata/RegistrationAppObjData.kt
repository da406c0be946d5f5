/*
 * Holds a registration payload that Gson maps to and from JSON under the keys given in each
 * @SerializedName, and exposes its type through IAppObjectData. Every parameter except the two
 * public keys has a default, so a caller can build one from the keys alone. equals, hashCode and
 * toString are written out because pid is an array, which the generated versions would compare and
 * print by reference.
 */
package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IAppObjectData
import com.belnevio.sse.models.NameValuePair

/**
 * publicSigningKey and publicEncryptionKey have no defaults, so every construction must pass both.
 */
data class RegistrationAppObjData(

    @SerializedName("type")
    override var type: String? = "registration",

    @SerializedName("publicSigningKey")
    var publicSigningKey: String,

    @SerializedName("publicEncryptionKey")
    var publicEncryptionKey: String,

    @SerializedName("accountGUID")
    var accountGUID: String? = null,

    @SerializedName("status")
    var status: String? = "new",

    @SerializedName("broadcastSupported")
    var broadcastSupported: Boolean? = false,

    @SerializedName("supportsRegResponse")
    var supportsRegResponse: Boolean? = false,

    @SerializedName("sdkVersion")
    var sdkVersion: String = "Android-MME-10.4.1",

    @SerializedName("wifiMacAddress")
    var wifiMacAddress: String? = "02:00:00:00:00:00",

    @SerializedName("p2pAddress")
    var p2pAddress: String? = null,

    @SerializedName("ia_id_3")
    var iaId3: String? = null,

    @SerializedName("platform")
    var platform: String = "Android",

    @SerializedName("requireSiglist")
    var requireSiglist: Boolean? = false,

    @SerializedName("pid")
    var pid: Array<NameValuePair>? = null,
) : IAppObjectData {

    /**
     * Compares all fourteen properties in declaration order and returns false at the first
     * mismatch; nullable properties use ==, so two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean { if (this === other) return true; if (other !is RegistrationAppObjData) return false; val data = other
        if (type != data.type) return false
        if (publicSigningKey != data.publicSigningKey) return false
        if (publicEncryptionKey != data.publicEncryptionKey) return false
        if (accountGUID != data.accountGUID) return false
        if (status != data.status) return false
        if (broadcastSupported != data.broadcastSupported) return false
        if (supportsRegResponse != data.supportsRegResponse) return false
        if (sdkVersion != data.sdkVersion) return false
        if (wifiMacAddress != data.wifiMacAddress) return false
        if (p2pAddress != data.p2pAddress) return false
        if (iaId3 != data.iaId3) return false
        if (platform != data.platform) return false
        if (requireSiglist != data.requireSiglist) return false
        // contentEquals compares pid element by element: two null arrays match, but a null array
        // never matches an empty one.
        if (!pid.contentEquals(data.pid)) return false
        return true
    }

    /**
     * Folds the properties in the same order as equals, multiplying by 31 before each addition,
     * with nulls adding 0; when type is null the next line's result is just
     * publicSigningKey.hashCode().
     */
    override fun hashCode(): Int { var result = type?.hashCode() ?: 0
        result = 31 * result + publicSigningKey.hashCode()
        result = 31 * result + publicEncryptionKey.hashCode()
        result = 31 * result + (accountGUID?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (broadcastSupported?.hashCode() ?: 0)
        result = 31 * result + (supportsRegResponse?.hashCode() ?: 0)
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + (wifiMacAddress?.hashCode() ?: 0)
        result = 31 * result + (p2pAddress?.hashCode() ?: 0)
        result = 31 * result + (iaId3?.hashCode() ?: 0)
        result = 31 * result + platform.hashCode()
        result = 31 * result + (requireSiglist?.hashCode() ?: 0)
        // contentHashCode keeps the hash consistent with contentEquals: a null pid adds 0, while
        // an empty array hashes to 1.
        result = 31 * result + (pid?.contentHashCode() ?: 0)
        return result
    }

    /**
     * pid goes through contentToString, so its elements are listed, or "null" when it is absent.
     */
    override fun toString(): String { return "RegistrationAppObjData(type=${type}, publicSigningKey=$publicSigningKey, publicEncryptionKey=$publicEncryptionKey, accountGUID=$accountGUID, status=$status, broadcastSupported=$broadcastSupported, supportsRegResponse=$supportsRegResponse, sdkVersion=$sdkVersion, wifiMacAddress=$wifiMacAddress, p2pAddress=$p2pAddress, iaId3=$iaId3, platform=$platform, requireSiglist=$requireSiglist, pid=${pid.contentToString()})" }
}
