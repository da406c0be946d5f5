package com.belnevio.sse.datacollection.snapshots

import android.app.ActivityManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.AppActivity
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.ActivityServiceValues

/** The app's tasks and their activities, from the activity service source. */
internal object AppActivitySnapshot : ISnapshot {
    override val snapshotType: Snapshots
        get() = Snapshots.APP_ACTIVITY

    override fun capture(): IDataModel = ModelListWrapper(
        MMECore.instance.dataSources[DataSources.ACTIVITY_SERVICE]
            .getOrNull<List<ActivityManager.RunningTaskInfo>>(ActivityServiceValues.RUNNING_TASKS)
            ?.map { task ->
                AppActivity(
                    name = task.topActivity?.className,
                    packageName = task.baseActivity?.packageName,
                    processId = task.taskId.toString(),
                    processActivityCount = task.numActivities.toString()
                )
            }
    )
}
