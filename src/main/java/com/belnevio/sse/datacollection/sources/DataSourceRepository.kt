/*
 * Maps each DataSources entry to its singleton source object. Because the when is an exhaustive
 * expression, a new entry will not compile until it is mapped here.
 */
package com.belnevio.sse.datacollection.sources

import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceRepository

object DataSourceRepository : IDataSourceRepository {

    override fun get(dataSource: DataSources): IDataSource = when (dataSource) {
        DataSources.ROOT -> RootSource
        DataSources.ACCELEROMETER -> AccelerometerSource
        DataSources.GPS -> GpsSource
        DataSources.ACTIVITY_SERVICE -> ActivityServiceSource
        DataSources.MALWARE -> MalwareSource
        DataSources.FRIDA -> FridaSource
    }
}
