/*
 * Holds a fixed list of IPreemptible sources, which contains MalwareSource alone.
 */
package com.belnevio.sse.datacollection.sources

import com.belnevio.sse.datacollection.IPreemptible

internal object PreemptedSources {
    val sources: List<IPreemptible> = listOf(
        MalwareSource
    )
}
