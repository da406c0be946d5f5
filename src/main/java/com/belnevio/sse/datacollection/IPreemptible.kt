package com.belnevio.sse.datacollection

/** A source that starts its work before anyone asks for it. */
interface IPreemptible {
    suspend fun preempt()
}
