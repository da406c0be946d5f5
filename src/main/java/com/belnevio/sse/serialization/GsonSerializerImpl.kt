/*
 * Converts objects to JSON text and back through one shared Gson instance, which carries a custom
 * adapter for IApplicationObject and the SerializeNull factory.
 */
package com.belnevio.sse.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.serialization.adapters.GsonSerializableAsNullConverter
import com.belnevio.sse.serialization.adapters.InterfaceSerializer
import java.lang.reflect.Type

class GsonSerializerImpl: IJsonSerializer {

    internal companion object{
        /**
         * Built once and shared by every instance; null fields are written out as null instead of
         * being dropped.
         */
        internal val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .serializeNulls()
            .registerTypeAdapter(
                //Used for the polymorphic ApplicationObject object
                IApplicationObject::class.java,
                InterfaceSerializer<IApplicationObject>()
            )
            .registerTypeAdapterFactory(GsonSerializableAsNullConverter())
            .create()
    }

    override fun <T> deserialize(json: String, type: Type): T =
        gson.fromJson(json, type)

    /**
     * The type argument is not passed on, so Gson picks the adapter from obj's runtime class.
     */
    override fun <T> serialize(obj: T, type: Type): String =
        gson.toJson(obj)

}
