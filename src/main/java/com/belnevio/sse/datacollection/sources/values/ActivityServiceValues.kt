package com.belnevio.sse.datacollection.sources.values

import com.belnevio.sse.datacollection.IDataSourceValues

enum class ActivityServiceValues : IDataSourceValues {
    RUNNING_PROCESSES, RUNNING_TASKS
}
