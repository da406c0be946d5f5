package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.AccelerometerModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.AccelerometerValues

/** Whether the device moves, from the accelerometer source; empty without a reading. */
internal object AccelerometerSnapshot : ISnapshot {
    override val snapshotType: Snapshots
        get() = Snapshots.ACCELEROMETER

    override fun capture(): IDataModel = ModelListWrapper(
        listOfNotNull(
            MMECore.instance.dataSources[DataSources.ACCELEROMETER]
                .getOrNull<AccelerometerModel>(AccelerometerValues.SNAPSHOT)
        )
    )
}
