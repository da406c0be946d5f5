/*
 * Declares what an SSE core runtime must expose to its callers: an application Context and an IO
 * coroutine scope, plus one handle per subsystem, from serialization, crypto and storage through
 * networking, IDs and data collection to the MME and its controller.
 */
package com.belnevio.sse.core

import android.content.Context
import com.belnevio.sse.core.api.IApiCore
import com.belnevio.sse.core.crypto.ICrypto
import com.belnevio.sse.core.ids.IDeviceIdRepository
import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.datacollection.IDataSourceRepository
import com.belnevio.sse.datacollection.ISnapshotRepository
import com.belnevio.sse.mme.IMME
import com.belnevio.sse.mmecontroller.IMMEController
import com.belnevio.sse.networking.INetwork
import com.belnevio.sse.serialization.IJsonSerializer
import kotlinx.coroutines.CoroutineScope

/**
 * Contract for the SSE core runtime.
 */
interface IMMECore {
    val appContext: Context
    val scopeIO: CoroutineScope

    val serializer: IJsonSerializer
    val crypto: ICrypto
    val storage: ISecureStorage
    val network: INetwork
    val api: IApiCore
    val ids: IDeviceIdRepository
    val dataSources: IDataSourceRepository
    val snapshots: ISnapshotRepository
    val mme: IMME
    val mmeController: IMMEController

    /**
     * These two flags are mutable, so implementations and callers track initialization and
     * registration state through them.
     */
    var isInitialized: Boolean
    var isRegistered: Boolean

}
