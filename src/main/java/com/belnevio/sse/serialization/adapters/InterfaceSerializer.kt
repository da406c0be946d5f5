/*
 * Gson serializer that writes each value using its runtime class, so a value declared as an
 * interface is written with its implementation's fields.
 */
package com.belnevio.sse.serialization.adapters

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class InterfaceSerializer<T> : JsonSerializer<T> {
    override fun serialize(src: T?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Any null argument produces JSON null.
        return if (src == null || context == null || typeOfSrc == null) {
            JsonNull.INSTANCE
        } else {
            context.serialize(src, src.javaClass)
        }
    }
}
