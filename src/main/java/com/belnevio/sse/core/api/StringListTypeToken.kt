package com.belnevio.sse.core.api

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps the List<String> type argument so Gson can read it at runtime.
 */
internal class StringListTypeToken : TypeToken<List<String>>()
