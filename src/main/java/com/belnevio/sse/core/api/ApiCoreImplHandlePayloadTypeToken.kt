/*
 * Private Gson TypeToken subclass that keeps both HashMap<String, String> type arguments available
 * at runtime.
 */
package com.belnevio.sse.core.api

import com.google.gson.reflect.TypeToken

private class ApiCoreImplHandlePayloadTypeToken : TypeToken<HashMap<String, String>>()
