package com.belnevio.sse.serialization

import java.lang.reflect.Type

interface IJsonSerializer {
    fun <T> deserialize(json: String, type: Type): T
    fun <T> serialize(obj: T, type: Type): String
}
