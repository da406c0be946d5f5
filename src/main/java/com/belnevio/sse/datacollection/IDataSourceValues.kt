package com.belnevio.sse.datacollection

/** Names a value of a data source. */
interface IDataSourceValues
