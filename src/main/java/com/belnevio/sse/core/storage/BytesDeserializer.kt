package com.belnevio.sse.core.storage

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

/**
 * Bytes must hold a Java serialization stream; an empty array throws EOFException when the reader
 * is created.
 */
internal class BytesDeserializer(private val bytes : ByteArray) {

    // Reads a single Java-serialized object from the bytes, closing both streams afterwards.
    fun deserialize(): Any? {
        ByteArrayInputStream(bytes).use { byteStream->
            return ObjectInputStream(byteStream).use { objectReader->
                return objectReader.readObject()
            }
        }
    }

}
