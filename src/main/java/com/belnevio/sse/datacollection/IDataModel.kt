package com.belnevio.sse.datacollection

/** A model a snapshot captures. */
interface IDataModel {
    /** The model as the type it really is. */
    fun cast(): IDataModel
}
