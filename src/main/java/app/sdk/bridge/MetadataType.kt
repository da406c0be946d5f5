/*
 * Maps a name whose last dot-separated part is "string" to STRING, else null.
 */
package app.sdk.bridge

enum class MetadataType {
    STRING;

    companion object {
      fun fromString(value: String): MetadataType? =
        if (value.split(".").last() == "string") STRING else null
    }
}
