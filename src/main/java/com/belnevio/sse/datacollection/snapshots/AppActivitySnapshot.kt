package com.belnevio.sse.datacollection.snapshots

import android.app.ActivityManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.AppActivity
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.ActivityServiceValues

/** The app processes running, from the activity service source. */
internal object AppActivitySnapshot : ISnapshot {
    override val snapshotType: Snapshots
        get() = Snapshots.APP_ACTIVITY

    override fun capture(): IDataModel = ModelListWrapper(
        MMECore.instance.dataSources[DataSources.ACTIVITY_SERVICE]
            .getOrNull<List<ActivityManager.RunningAppProcessInfo>>(ActivityServiceValues.RUNNING_PROCESSES)
            ?.map { process ->
                AppActivity(
                    name = process.processName,
                    packageName = process.pkgList?.firstOrNull(),
                    processId = process.pid.toString(),
                    processActivityCount = process.pkgList?.size?.toString()
                )
            }
    )
}
