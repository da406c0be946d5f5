/*
 * Holds a metadata mapping read from a map's "type" and "key" strings.
 */
package app.sdk.bridge

class MetadataInfo(json: Map<String, Any>) {
    val type: MetadataType?
    val key: String

    init {
        this.type = MetadataType.fromString(json["type"] as String);
        this.key = json["key"] as String;
    }
}
