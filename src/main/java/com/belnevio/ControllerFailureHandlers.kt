package com.belnevio

import com.belnevio.sse.ext.bio

/**
 * What a controller call reports when its coroutine fails: the failure under the call's [code],
 * as the other controller handlers do.
 */
internal open class CodedFailureHandler<T>(
    private val mCallback: InMobileCallback<T>,
    private val code: String
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        t.bio()
        t ?: return
        try {
            mCallback.onComplete(null, t.asInMobileException(code))
        } catch (e: Exception) {
            e.bio()
        }
    }
}

internal class SendLogsFailureHandler(callback: InMobileStringObjectMapCallback) :
    CodedFailureHandler<Map<String, Any>>(callback, "7008")

internal class RequestListUpdateFailureHandler(callback: InMobileStringObjectMapCallback) :
    CodedFailureHandler<Map<String, Any>>(callback, "7005")
