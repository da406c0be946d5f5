/*
 * A Gson TypeToken that keeps the full nullable ArrayDeque of AntiReplay type for deserialization.
 */
package com.belnevio.sse.core.payload

import com.google.gson.reflect.TypeToken
import com.belnevio.sse.models.AntiReplay
import java.util.ArrayDeque

internal class OpaqueObjectImplReplayTypeToken : TypeToken<ArrayDeque<AntiReplay>?>()
