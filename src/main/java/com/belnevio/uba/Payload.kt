package com.belnevio.uba

import android.util.JsonWriter
import java.io.IOException

/** One UBA event's data, written into the event's JSON. */
abstract class Payload {
    @Throws(IOException::class)
    abstract fun serializeToJsonWriter(writer: JsonWriter)
}
