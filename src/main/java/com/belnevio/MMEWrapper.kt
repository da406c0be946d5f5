/*
 * Forwards device-data sending and start calls to MMEWrapperImpl, passing the caller's context and
 * callback through unchanged.
 */
package com.belnevio

import android.content.Context

object MMEWrapper {
    fun sendDeviceData(
        context: Context?,
        callback: MMEWrapperCallback
    ) = MMEWrapperImpl.sendDeviceData(context, callback = callback)

    /**
     * Each null disclosure value is sent as false, because only an explicit true maps to true; for
     * example, a map with a value of null becomes a map with false.
     */
    fun sendDeviceData(
        context: Context?,
        transactionId: String? = null,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean?>? = null,
        callback: MMEWrapperCallback
    ) = MMEWrapperImpl.sendDeviceData(context, transactionId, disclosureMap?.mapValues { it.value == true }, callback)

    fun start(
        context: Context?,
        callback: MMEWrapperCallback
    ) = MMEWrapperImpl.start(context, callback)
}
