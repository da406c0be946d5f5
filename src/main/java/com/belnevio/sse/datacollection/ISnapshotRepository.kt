package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.snapshots.Snapshots

interface ISnapshotRepository {
    operator fun get(snapshot: Snapshots): ISnapshot

    fun getAll(): List<ISnapshot>

    /** The snapshot that the server's log configuration names [clientName]. */
    fun snapshotFromClientName(clientName: String): Snapshots?
}
