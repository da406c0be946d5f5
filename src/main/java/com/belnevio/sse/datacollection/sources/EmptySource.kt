/*
 * Null-object source that answers every request with null. Calling get on it therefore always
 * throws NullPointerException.
 */
package com.belnevio.sse.datacollection.sources

import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues

object EmptySource : IDataSource {

    override fun <T> get(dataSourceValue: IDataSourceValues): T = getOrNull(dataSourceValue)!!

    // This source provides no values.
    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        return null
    }
}
