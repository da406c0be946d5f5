/*
 * Provides one process-wide holder for the SDK's services, which can only be built after an
 * application context is recorded. initializeCore stores that context under a lock, then fires the
 * lifecycle callback and launches each preempted source on the shared IO scope. The holder is
 * built from the stored context on first read of instance, and that read throws if no context is
 * stored yet. Each service is created on first read and then kept, except network and scopeIO,
 * which are made with the holder. The initialized and registered flags are coupled so registration
 * cannot stay set without initialization.
 */
package com.belnevio.sse.core

import android.app.Application
import android.content.Context
import android.os.Build
import com.belnevio.InMobileException
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.core.api.IApiCore
import com.belnevio.sse.core.crypto.ICrypto
import com.belnevio.sse.core.crypto.SseKeystoreCryptoImpl
import com.belnevio.sse.core.crypto.SseLegacyCryptoImpl
import com.belnevio.sse.core.events.SdkLifecycleEvents
import com.belnevio.sse.core.ids.DeviceIdRepository
import com.belnevio.sse.core.ids.IDeviceIdRepository
import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.core.storage.SecurePreferencesImpl
import com.belnevio.sse.datacollection.IDataSourceRepository
import com.belnevio.sse.datacollection.ISnapshotRepository
import com.belnevio.sse.datacollection.snapshots.SnapshotRepository
import com.belnevio.sse.datacollection.sources.DataSourceRepository
import com.belnevio.sse.datacollection.sources.PreemptedSources
import com.belnevio.sse.mme.IMME
import com.belnevio.sse.mme.MMEImpl
import com.belnevio.sse.mmecontroller.IMMEController
import com.belnevio.sse.mmecontroller.MMEControllerImpl
import com.belnevio.sse.networking.INetwork
import com.belnevio.sse.networking.MultipartRequestNetworkImpl
import com.belnevio.sse.serialization.GsonSerializerImpl
import com.belnevio.sse.serialization.IJsonSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the SDK's core components, created lazily, and the application context stored by
 * [initializeCore].
 */
class MMECore private constructor(override val appContext: Context): IMMECore {
    companion object {

        // only non-null after [initializeCore] is called
        private var application: Application? = null

        /**
         * Kotlin's default lazy is synchronized, so the holder is built at most once; if the
         * initializer throws because no context is stored, nothing is cached and a later read
         * tries again.
         */
        private val instanceDelegate = lazy {
            MMECore(synchronized(this) { application } ?: throw InMobileException(
                "SDK_NOT_INITIALIZED",
                "1513",
                "initializeCore() was not called"
            ))
        }

        /**
         * Synchronously retrieve the [IMMECore] object.
         *
         * Throws an [InMobileException] if [initializeCore] was not previously called.
         */
        internal val instance: IMMECore by instanceDelegate

        /** [instance], as most callers ask for it. */
        @JvmStatic
        fun getInstance(): IMMECore = instance

        /**
         * Stores the application context once, notifies listeners and starts the preempted sources
         */
        internal fun initializeCore(context: Context) {
            val appContext = context.applicationContext

            // The unlocked check skips the lock once a context is set; the recheck inside the lock
            // lets only one caller assign it, and assigned lets only that caller run the events
            // below, outside the lock.
            if (application == null) {
                var assigned = false
                synchronized(this) {
                    if (application == null) {
                        // The cast throws ClassCastException if the application context is not an
                        // Application, and then nothing is stored.
                        application = appContext as Application
                        assigned = true
                    }
                }
                // Reading instance here builds the holder if needed, and it cannot throw the
                // not-initialized error because application was just set.
                if (assigned) {
                    SdkLifecycleEvents.onAppContextSet(appContext)

                    /* Start each preempted source on the IO scope */
                    PreemptedSources.sources.forEach { data -> instance.scopeIO.launch { data.preempt() } }
                }
            }
        }

    }

    private val apiDelegate = lazy { ApiCoreImpl() }
    private val controllerDelegate = lazy { MMEControllerImpl() }
    private val mmeDelegate = lazy { MMEImpl() }
    private val serializerDelegate = lazy { GsonSerializerImpl() }
    /**
     * Storage is initialized as soon as it is created, so the first reader gets it ready to use.
     */
    private val storageDelegate = lazy { SecurePreferencesImpl().also { inst -> inst.initialize() } }
    private val cryptoDelegate = lazy {
        // API levels 18 through 23 get the legacy implementation built with the context, so 23 is
        // legacy and 24 is keystore; every other level, including below 18, takes the keystore
        // branch.
        when (Build.VERSION.SDK_INT) {
            in 18..23 -> SseLegacyCryptoImpl(appContext)
            else -> SseKeystoreCryptoImpl()
        }
    }
    /**
     * These return Kotlin objects, so the lazy only defers the first reference, which is when an
     * object is initialized.
     */
    private val idsDelegate = lazy { DeviceIdRepository }
    private val dataSourcesDelegate = lazy { DataSourceRepository }
    private val snapshotsDelegate = lazy { SnapshotRepository }

    override val network: INetwork = MultipartRequestNetworkImpl()

    override val api: IApiCore by apiDelegate

    override val crypto: ICrypto by cryptoDelegate

    override val dataSources: IDataSourceRepository by dataSourcesDelegate

    override val ids: IDeviceIdRepository by idsDelegate

    override val mme: IMME by mmeDelegate

    override val mmeController: IMMEController by controllerDelegate

    /**
     * SupervisorJob keeps one failing coroutine, such as a throwing preempt, from cancelling the
     * scope or its sibling coroutines.
     */
    override val scopeIO: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override val serializer: IJsonSerializer by serializerDelegate

    override val snapshots: ISnapshotRepository by snapshotsDelegate

    override val storage: ISecureStorage by storageDelegate

    private var initialized = false
    @get:Synchronized
    @set:Synchronized
    override var isInitialized: Boolean
        get() = initialized
        set(value) {
            initialized = value
            // Clearing initialization also clears registration, so isRegistered is never true
            // while isInitialized is false.
            if (value.not()) isRegistered = false
        }

    private var registered = false
    @get:Synchronized
    @set:Synchronized
    override var isRegistered: Boolean
        get() = registered
        set(value) {
            // Registration only sticks while initialized; setting true when isInitialized is false
            // stores false. The getter locks the same monitor, which is reentrant.
            registered = value && isInitialized
        }
}
