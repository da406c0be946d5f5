package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.snapshots.Snapshots

/** Captures one kind of data from the device. */
interface ISnapshot {
    val snapshotType: Snapshots

    fun capture(): IDataModel
}
