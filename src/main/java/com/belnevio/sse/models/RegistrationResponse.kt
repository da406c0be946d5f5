/*
 * Holds a registration reply read by Gson, with signature lists and an optional broadcast key set;
 * versions rebuilds its map from the lists on every read.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class RegistrationResponse(

    @SerializedName("signature_lists")
    var signatureList : List<SignatureList>,
    @SerializedName("broadcast_key_set")
    var broadcastkey: BroadcastKey? = null
) {
    // Maps each signature list's type to its version; "malwareV2" is reported as "malware".
    val versions : Map<String, String>
        get() {
            val map = mutableMapOf<String, String>()
            for (signature in signatureList) {
                // When two lists map to one key, the later one wins, so a "malwareV2" list after a
                // "malware" list replaces its version.
                map[signature.data.type.replace("malwareV2","malware")] = signature.data.version
            }
            return map
        }

    data class BroadcastKey(
        var type : String? = null,
        var data : HashMap<String,String>? = null
    )
}
