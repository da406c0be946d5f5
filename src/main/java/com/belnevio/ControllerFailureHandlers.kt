package com.belnevio

import com.belnevio.sse.ext.bio

// What the controller's malware check, log sending and list update report when their coroutine
// fails: the failure under the call's code, as the other controller handlers do.

internal class MalwareLogFailureHandler7006(
    private val mCallback: InMobileMalwareLogCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        t.bio()
        t ?: return
        try {
            mCallback.onComplete(null, t.asInMobileException("7006"))
        } catch (e: Exception) {
            e.bio()
        }
    }
}

internal class SendLogsFailureHandler(
    private val mCallback: InMobileStringObjectMapCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        t.bio()
        t ?: return
        try {
            mCallback.onComplete(null, t.asInMobileException("7008"))
        } catch (e: Exception) {
            e.bio()
        }
    }
}

internal class RequestListUpdateFailureHandler(
    private val mCallback: InMobileStringObjectMapCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        t.bio()
        t ?: return
        try {
            mCallback.onComplete(null, t.asInMobileException("7005"))
        } catch (e: Exception) {
            e.bio()
        }
    }
}
