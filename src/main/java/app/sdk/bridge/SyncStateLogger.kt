/*
 * Turns synchronization callbacks into events through CallbackBridge: a non-null successful status
 * emits "synchronized", and a null or failed status goes to reportError.
 */
package app.sdk.bridge

import sdk.listener.InterfaceListener
import sdk.core.SdkStatus

internal class SyncStateLogger : CallbackBridge() , InterfaceListener {
    override fun onSynchronized(status: SdkStatus?) {
        if (status != null && status.isSuccess) {
            emitEvent("synchronized")
        } else {
            reportError(status)
        }
    }
    override fun onSynchronizing() {
        emitEvent("synchronizing")
    }
}
