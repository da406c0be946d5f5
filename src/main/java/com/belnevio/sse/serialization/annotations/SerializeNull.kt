package com.belnevio.sse.serialization.annotations

/**
 * Marks a field that is written as null when it has no value; the other null fields of its class
 * are left out (GsonSerializableAsNullConverter).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializeNull
