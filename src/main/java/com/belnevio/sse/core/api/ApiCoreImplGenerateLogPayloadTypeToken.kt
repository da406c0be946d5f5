/*
 * Private Gson TypeToken subclass that keeps the List<String> type argument available at runtime.
 */
package com.belnevio.sse.core.api

import com.google.gson.reflect.TypeToken

private class ApiCoreImplGenerateLogPayloadTypeToken : TypeToken<List<String>>()
