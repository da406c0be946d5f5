package com.belnevio.sse.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/** The server keys message: the server's public keys and the signature over them. */
@JsonAdapter(ServerKeys.Parser::class)
data class ServerKeys(
    val signingPubKey: String,
    val encryptionPubKey: String,
    val signature: String
) {
    /** A message without all three members does not parse. */
    class Parser : JsonDeserializer<ServerKeys> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): ServerKeys {
            val message = json.asJsonObject
            fun member(name: String): String = message.get(name)?.takeUnless { it.isJsonNull }?.asString
                ?: throw JsonParseException("The server keys message has no $name")
            return ServerKeys(member("signingPubKey"), member("encryptionPubKey"), member("signature"))
        }
    }
}
