/*
 * Captures the generic type Map<String, Any?> so Gson can deserialize responses into it.
 */
package com.belnevio.sse.mmecontroller

import com.google.gson.reflect.TypeToken

class CustomerResponseTypeToken internal constructor() : TypeToken<Map<String, Any?>>()
