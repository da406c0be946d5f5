/*
 * Sends byte payloads to a server on a background thread and returns the outcome in one of three
 * forms: a callback map, the response body or the response code. Each public entry point creates a
 * new cached thread pool and submits a blocking wrapper to it. The wrapper prepares a Looper on
 * the worker thread and uses runBlocking to run a suspend function. That suspend function posts
 * through MMECore's network sendBytes.
 */
package com.belnevio.tools

import android.os.Looper
import com.belnevio.InMobileException
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.networking.NetworkResponse
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.runBlocking

object MultipartRequestUtil {
    @JvmStatic
    @Throws(InMobileException::class)
    fun sendObject(data: ByteArray, serverUrl: String, sendObjectCallback: sendObjectCallback) {
        // Returns at once, and the callback later runs on the pool's worker thread rather than the
        // caller's.
        Executors.newCachedThreadPool().submit(Runnable { sendObjectBlocking(serverUrl, data, sendObjectCallback) })
    }

    @JvmSuppressWildcards
    interface sendObjectCallback {
        /**
         * Receives either the parsed payload map or an error map whose ERROR, CODE and CAUSE
         * values may each be null.
         */
        fun onSendComplete(payloadMap: Map<String?, Any?>?)
    }

    // Prepares a Looper on the worker thread and blocks it until the suspend path completes.
    private fun sendObjectBlocking(
        sendServer: String,
        obj: ByteArray,
        callback: sendObjectCallback
    ) {
        Looper.prepare()
        runBlocking { sendObjectSuspend(sendServer, obj, callback) }
    }

    @JvmStatic
    fun sendBytes(data: ByteArray, serverUrl: String): Future<ByteArray?> {
        val pool = Executors.newCachedThreadPool()
        // Calling get() on the Future blocks until the request finishes, and it yields null when
        // the network result is null.
        return pool.submit(Callable { sendBytesBlocking(serverUrl, data) })
    }

    private fun sendBytesBlocking(sendServer: String, obj: ByteArray): ByteArray? {
        Looper.prepare()
        return runBlocking { sendBytesSuspend(sendServer, obj) }
    }

    // Sends the bytes, then hands a successful response to the MME payload handler;
    // failures are reported to the callback as ERROR / CODE / CAUSE entries.
    private suspend fun sendObjectSuspend(
        sendServer: String,
        obj: ByteArray,
        callback: sendObjectCallback
    ) {
        val return_value = MMECore.instance.network.sendBytes(sendServer, obj)
        // Both the success flag and a non-null result are required, so a success with a null
        // result goes to the error branch, where every entry may be null.
        if (return_value.isSuccess && return_value.result != null) {
            val parse_ret = MMECore.instance.mme.handlePayload((return_value.result as NetworkResponse).data)
            // The !! throws if handlePayload reports success but carries a null result.
            if (parse_ret.isSuccess) callback.onSendComplete(
                parse_ret.result!! as Map<String?, Any?>
            )
            else callback.onSendComplete(
                mapOf(
                    "ERROR" to parse_ret.error?.message,
                    "CODE" to parse_ret.error?.errorCode,
                    "CAUSE" to parse_ret.error?.cause?.message
                )
            )
        } else {
            callback.onSendComplete(
                mapOf(
                    "ERROR" to return_value.error?.message,
                    "CODE" to return_value.error?.errorCode,
                    "CAUSE" to return_value.error?.cause?.message
                )
            )
        }
    }

    private suspend fun sendBytesSuspend(sendServer: String, obj: ByteArray): ByteArray? {
        val return_value = MMECore.instance.network.sendBytes(sendServer, obj)
        // The body is returned without checking isSuccess, so only a null result gives null.
        return (return_value.result as NetworkResponse?)?.data
    }

    @JvmStatic
    fun sendUbaBytes(data: ByteArray, serverUrl: String): Future<Int?> {
        val pool = Executors.newCachedThreadPool()
        return pool.submit(Callable { sendUbaBytesBlocking(serverUrl, data) })
    }

    private fun sendUbaBytesBlocking(sendServer: String, obj: ByteArray): Int? {
        Looper.prepare()
        return runBlocking { sendUbaBytesSuspend(sendServer, obj) }
    }

    private suspend fun sendUbaBytesSuspend(sendServer: String, obj: ByteArray): Int? {
        val return_value = MMECore.instance.network.sendBytes(sendServer, obj)
        // The response's code is returned instead of its body, with null when there is no result.
        return (return_value.result as NetworkResponse?)?.code
    }
}
