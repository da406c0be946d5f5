package com.belnevio.uba

import android.util.JsonWriter
import java.io.IOException

/** A part of a UBA event that writes itself as one JSON value. */
interface SerializeToJson {
    @Throws(IOException::class)
    fun serializeToJsonWriter(writer: JsonWriter)
}
