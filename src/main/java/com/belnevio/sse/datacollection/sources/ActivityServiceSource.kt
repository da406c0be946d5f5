/*
 * Wraps Android's ActivityManager as a data source for running tasks and running app processes.
 * The singleton looks up the manager once, from the core's app context, when it is first used.
 * Each request then reads the current value live.
 */
package com.belnevio.sse.datacollection.sources

import android.app.ActivityManager
import android.content.Context
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues
import com.belnevio.sse.datacollection.sources.values.ActivityServiceValues
import com.belnevio.sse.ext.bio

object ActivityServiceSource : IDataSource {

    /**
     * Stays null if the lookup in init throws, and then every request returns null.
     */
    private var activityManager: ActivityManager? = null

    init {
        try {
            val context = MMECore.getInstance().appContext
            activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        } catch (e: Exception) {
            e.bio()
        }
    }

    /**
     * Throws NullPointerException whenever getOrNull yields null, for example for an unsupported
     * value or a missing manager.
     */
    override fun <T> get(dataSourceValue: IDataSourceValues): T = getOrNull(dataSourceValue)!!

    @Suppress("UNCHECKED_CAST")
    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        var dataSource: Any? = null
        try {
            when (dataSourceValue) {
                ActivityServiceValues.RUNNING_TASKS -> {
                    val manager = activityManager ?: return null
                    // Caps the returned list at 500 tasks.
                    dataSource = manager.getRunningTasks(500)
                }
                ActivityServiceValues.RUNNING_PROCESSES -> {
                    val manager = activityManager ?: return null
                    dataSource = manager.runningAppProcesses
                }
                else -> return null
            }
        } catch (e: Exception) {
            // After an exception, dataSource is still null, so the caller gets null rather than
            // the error.
            e.bio()
        }
        // Unchecked cast: a wrong T only fails later, where the caller uses the result.
        return dataSource as T
    }
}
