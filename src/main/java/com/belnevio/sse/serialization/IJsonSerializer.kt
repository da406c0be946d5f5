package com.belnevio.sse.serialization

import java.lang.reflect.Type

interface IJsonSerializer {
    fun <T> deserialize(json: String, type: Type): T

    /** As above, for a plain class, so that callers need not name T. */
    fun <T> deserialize(json: String, type: Class<T>): T = deserialize(json, type as Type)
    fun <T> serialize(obj: T, type: Type): String
}
