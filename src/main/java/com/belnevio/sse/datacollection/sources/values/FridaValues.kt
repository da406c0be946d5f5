package com.belnevio.sse.datacollection.sources.values

import com.belnevio.sse.datacollection.IDataSourceValues

enum class FridaValues : IDataSourceValues {
    FRIDA_DETECTION
}
