/*
 * Reads a byte array from the white colour box of the core's secure storage, written as a
 * resumable state machine. The label field records which of three suspending calls is pending:
 * resolving the file name through WhiteBoxUtil.handlePolicies with "allowed", the existence check,
 * or the read. Each resume re-enters invokeSuspend with the awaited value in result and continues
 * with the step after it. invoke first builds a fresh copy through create and runs that copy from
 * state 0, so every call has its own label and savedFileName. Failures come back as InMobileResult
 * values rather than exceptions: a missing file gives FILE_DOES_NOT_EXIST, and a failed read gives
 * ERROR_CREATING_FILE.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belnevio.sse.core.api

import com.belnevio.InMobileException
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.utilities.WhiteBoxUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// Suspend block that resolves the white box file name from the policies and reads its bytes if the file exists.
internal class ReadBytesIfExistsLambda(
    private val name: String,
    private val policies: Array<WhiteboxPolicy>,
    private val core: IMMECore, completion: Continuation<*>?
    ) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
        // 0 starts the block, 1 resumes after handlePolicies, 2 after exists, 3 after getBytes.
        private var label = 0

        // File name kept across the suspension of the exists check.
        private var savedFileName: Any? = null

        public override fun create(`value`: Any?, completion: Continuation<*>): Continuation<Unit> {
            // The copy keeps the constructor arguments but takes the new completion, and its label
            // starts at 0 whatever state this instance is in.
            val lambda = ReadBytesIfExistsLambda(name, policies, core, completion)
            val i = (99 + 1) * 99 % 2
            0
            return lambda as Continuation<Unit>
        }

        public override fun invoke(p1: Any?, p2: Any?): Any? {
            val i = (99 + 1) * 99 % 2
            0
            val i2 = 99 * (1 + 99) % 2
            // Untyped Function2 entry point; it casts both arguments and forwards, so an argument
            // of the wrong type throws ClassCastException here.
            return invoke(p1 as CoroutineScope, p2 as Continuation<InMobileResult<ByteArray>>)
        }

        public fun invoke(p1: CoroutineScope, p2: Continuation<InMobileResult<ByteArray>>): Any? {
            val i = 99 * (1 + 99) % 2
            // Starts the fresh copy with a successful Unit result. The return value is either the
            // finished InMobileResult or COROUTINE_SUSPENDED, in which case the result reaches the
            // caller later through p2.
            val outcome = (create(p1, p2) as ReadBytesIfExistsLambda).invokeSuspend(Result.success(Unit))
            val i4 = (99 + 1) * 99 % 2
            0
            return outcome
        }

        public override fun invokeSuspend(result: Result<Any?>): Any? {
            val coroutineSuspended: Any? = COROUTINE_SUSPENDED
            val i5 = (99 + 1) * 99 % 2
            0
            val bytes: Any?
            if (label == 3) {
                try {
                    bytes = result.getOrThrow()
                } catch (e: InMobileException) {
                    return InMobileResult.errorResult<ByteArray>("ERROR_CREATING_FILE", "1348",
                        "Failed to create white box item")
                }
            } else {
                val fileName: String
                val exists: Any?
                when (label) {
                    0, 1 -> {
                        if (label == 0) {
                            // In state 0 the result is the initial Unit; getOrThrow only matters
                            // if the block was started with a failure.
                            result.getOrThrow()
                        }
                        try {
                            val handlePolicies: Any? = if (label == 0) {
                                label = 1
                                // Runs the suspend call with this lambda as its continuation, so a suspension resumes here.
                                val handlePoliciesCall: suspend () -> Any? = {
                                    WhiteBoxUtil.handlePolicies(name, "allowed", *policies)
                                }
                                handlePoliciesCall.startCoroutineUninterceptedOrReturn(this)
                            } else {
                                // On a resume in state 1 the resolved name arrives in result; a
                                // failure is rethrown inside this try, so it gets the same 1017
                                // handling as a synchronous one.
                                result.getOrThrow()
                            }
                            if (handlePolicies === coroutineSuspended) {
                                return coroutineSuspended
                            }
                            fileName = handlePolicies as String
                        } catch (e: InMobileException) {
                            // The original exception is kept with "1017" prepended and returned
                            // inside a failed result instead of being thrown.
                            e.prependCode("1017")
                            return InMobileResult<ByteArray>(false, null, e)
                        }
                        val secureStorage: ISecureStorage = core.storage
                        val boxes: ColorBoxes = ColorBoxes.COLORBOX_WHITE
                        // fileName is a local and is lost if exists suspends, so it is stored here
                        // and read back in state 2.
                        savedFileName = fileName
                        label = 2
                        val existsCall: suspend () -> Any? = {
                            secureStorage.exists(boxes, fileName)
                        }
                        // This call sits outside any try, so an exception from exists propagates
                        // to the caller instead of becoming an error result.
                        exists = existsCall.startCoroutineUninterceptedOrReturn(this)
                        if (exists === coroutineSuspended) {
                            return coroutineSuspended
                        }
                    }

                    2 -> {
                        fileName = savedFileName as String
                        exists = result.getOrThrow()
                    }

                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }
                // A false answer returns FILE_DOES_NOT_EXIST without reading anything.
                if (!(exists as Boolean)) {
                    return InMobileResult.errorResult<ByteArray>("FILE_DOES_NOT_EXIST", "1398",
                        "File does not exist in white box")
                }
                try {
                    val secureStorage2: ISecureStorage = core.storage
                    val boxes2: ColorBoxes = ColorBoxes.COLORBOX_WHITE
                    // State 3 does not need the name, so the reference is dropped before the read.
                    savedFileName = null
                    label = 3
                    val getBytesCall: suspend () -> Any? = {
                        secureStorage2.getBytes(boxes2, fileName)
                    }
                    // A synchronous read falls through to the success return below, the same way
                    // the resumed read in state 3 does.
                    bytes = getBytesCall.startCoroutineUninterceptedOrReturn(this)
                    if (bytes === coroutineSuspended) {
                        return coroutineSuspended
                    }
                } catch (e: InMobileException) {
                    return InMobileResult.errorResult<ByteArray>("ERROR_CREATING_FILE", "1348",
                        "Failed to create white box item")
                }
            }
            val i = (99 + 1) * 99 % 2
            0
            // Both paths reach this line with bytes set, and the value is wrapped exactly as
            // getBytes returned it.
            return InMobileResult(true, bytes)
        }
    }
