package com.belnevio.sse.serialization.adapters

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.belnevio.sse.serialization.annotations.SerializeNull

internal  class GsonSerializableAsNullConverter: TypeAdapterFactory{
    override fun <T> create(gson: Gson, type: TypeToken<T>) : TypeAdapter<T>? {

        //Get fields
        val classFields = type.rawType.declaredFields

        //List of variables which will be serialized as null, unless they are assigned values
        val nonNullWriteFields = ArrayList<String>()
        val otherWriteFields = ArrayList<String>()

        // Keys use the @SerializedName value when present, matching the JSON tree. Only fields
        // declared on the class itself are listed, so inherited fields keep the delegate's output.
        for(field in classFields){
            val annotations = field.declaredAnnotations
            //Get SerializeName if there is one, otherwise use the field name
            val name = annotations.filterIsInstance<SerializedName>().firstOrNull()?.value ?: field.name

            //If the SerializeNull annotation exists, we need to do some work on this field
            if(annotations.any{ it is SerializeNull })
                nonNullWriteFields.add(name)
            else
                otherWriteFields.add(name)
        }

        //Names of the fields carrying SerializeNull (result not used)
        classFields
            .filter { it.declaredAnnotations.filterIsInstance<SerializeNull>().isNotEmpty() }
            .map { it.declaredAnnotations.filterIsInstance<SerializedName>().firstOrNull()?.value ?: it.name }

        //If there are no fields with SerializeNull annotations, do nothing
        if(nonNullWriteFields.isEmpty())
            return null

        return object : TypeAdapter<T>() {
            /**
             * Taking the delegate past this factory keeps the adapter from calling itself.
             */
            val delegateAdapter = gson.getDelegateAdapter(this@GsonSerializableAsNullConverter, type)
            val elementAdapter = gson.getAdapter(JsonElement::class.java)
            override fun read(reader: JsonReader?): T {
                return delegateAdapter.read(reader)
            }

            override fun write(writer: JsonWriter, value: T) {

                val jsonElement = delegateAdapter.toJsonTree(value)
                if (!jsonElement.isJsonObject) {
                    elementAdapter.write(writer, jsonElement)
                    return
                }
                val jsonObject = jsonElement.asJsonObject
                // Saved so the writer's own null setting is put back after this value.
                val prevNullPriority = writer.serializeNulls

                //Always serialize nulls
                writer.serializeNulls = true

                //Remove all null fields which do NOT have the annotation, of course the ones with the annotation will be serialized as null
                otherWriteFields
                    .filter { fieldName ->
                        jsonObject[fieldName] is JsonNull }
                    .forEach {
                         // Example: null fields a (@SerializeNull) and b give {"a":null}; a
                         // non-null b is kept.
                         jsonObject.remove(it)
                     }

                //Write the filtered tree with the JsonElement adapter
                elementAdapter.write(writer,jsonObject)

                //Restore the writer's previous null handling
                writer.serializeNulls = prevNullPriority
            }

        }
    }
}
