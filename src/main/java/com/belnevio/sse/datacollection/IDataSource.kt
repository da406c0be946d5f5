package com.belnevio.sse.datacollection

/** A source of device values that snapshots read. */
interface IDataSource {
    operator fun <T> get(dataSourceValue: IDataSourceValues): T

    fun <T> getOrNull(dataSourceValue: IDataSourceValues): T?
}
