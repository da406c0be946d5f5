package com.belnevio.sse.mmecontroller

import com.google.gson.reflect.TypeToken
import com.belnevio.InAuthenticateMessage

/**
 * Gson TypeToken for the list of [InAuthenticateMessage] items parsed from the pending messages payload.
 */
internal class PendingMessagesTypeToken: TypeToken<List<InAuthenticateMessage>>()
