/*
 * Relays registration-listener callbacks as events through CallbackBridge: each of the three
 * status callbacks emits its own event name on a non-null successful status, and otherwise passes
 * the status, which may be null, to reportError.
 */
package app.sdk.bridge

import sdk.listener.RegistrationListener
import sdk.core.SdkStatus

internal class TransferStateLogger : CallbackBridge() , RegistrationListener {
    override fun onUnregistered(status: SdkStatus?) {
        if (status != null && status.isSuccess) {
            emitEvent("unregistered")
        } else {
            reportError(status)
        }
    }
    override fun onStarted(status: SdkStatus?) {
        if (status != null && status.isSuccess) {
            emitEvent("started")
        } else {
            reportError(status)
        }
    }
    override fun onComplete(status: SdkStatus?) {
        if (status != null && status.isSuccess) {
            emitEvent("complete")
        } else {
            reportError(status)
        }
    }
}
