package com.belnevio.sse.datacollection.sources.values

import com.belnevio.sse.datacollection.IDataSourceValues

enum class RootValues : IDataSourceValues {
    ROOT, DEEP_ROOT, SDK_VERSION, ROOT_VERSION, SIGFILE_VERSION
}
