/*
 * Stores a byte array in the white colour box of the core's secure storage, written as a resumable
 * state machine with two suspending steps. First the target file name is resolved through
 * WhiteBoxUtil.handlePolicies with "unread", then putBytes writes under that name. The label field
 * tells invokeSuspend which step a resume belongs to. invoke runs a fresh copy made by create, so
 * each call starts at state 0. On success the result carries the fixed string "STORAGE_TYPE_SSE",
 * not data.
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

// Suspend block that resolves the white box file name from the policies and stores the bytes there.
internal class WriteBytesSuspendLambda(private val name: String, private val policies: Array<WhiteboxPolicy>,
                               private val core: IMMECore, private val bytes: ByteArray, completion: Continuation<*>?
    ) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
        // 0 starts the block, 1 resumes after handlePolicies, 2 resumes after putBytes.
        private var label = 0

        public override fun create(`value`: Any?, completion: Continuation<*>): Continuation<Unit> {
            val i = (97 + 1) * 97 % 2
            0
            // The copy shares this instance's bytes array reference and starts with label 0.
            return WriteBytesSuspendLambda(name, policies, core, bytes, completion) as Continuation<Unit>
        }

        public override fun invoke(p1: Any?, p2: Any?): Any? {
            if ((97 + 1) * 97 % 2 != 0) {
                val i = (97 + 1) * 97 % 2
                0
            }
            // Casts the untyped arguments; a wrong type throws ClassCastException.
            return invoke(p1 as CoroutineScope, p2 as Continuation<InMobileResult<String>>)
        }

        public fun invoke(p1: CoroutineScope, p2: Continuation<InMobileResult<String>>): Any? {
            val create = create(p1, p2) as WriteBytesSuspendLambda
            if (97 * (1 + 97) % 2 != 0) {
                val i = (97 + 1) * 97 % 2
                0
            }
            // Returns the finished InMobileResult or COROUTINE_SUSPENDED; in the second case the
            // result arrives through p2 on completion.
            return create.invokeSuspend(Result.success(Unit))
        }

        public override fun invokeSuspend(result: Result<Any?>): Any? {
            val coroutineSuspended: Any? = COROUTINE_SUSPENDED
            if (label == 0) {
                result.getOrThrow()
            }
            // This outer try catches InMobileException from putBytes, whether thrown synchronously
            // or rethrown on resume in state 2. Errors from handlePolicies are caught first by the
            // inner try.
            try {
                when (label) {
                    0, 1 -> {
                        val fileName: String
                        try {
                            val handlePolicies: Any? = if (label == 0) {
                                label = 1
                                // Runs the suspend call with this lambda as its continuation, so a suspension resumes here.
                                val handlePoliciesCall: suspend () -> Any? = {
                                    WhiteBoxUtil.handlePolicies(name, "unread", *policies)
                                }
                                handlePoliciesCall.startCoroutineUninterceptedOrReturn(this)
                            } else {
                                result.getOrThrow()
                            }
                            if (handlePolicies === coroutineSuspended) {
                                return coroutineSuspended
                            }
                            fileName = handlePolicies as String
                        } catch (e: InMobileException) {
                            // The original exception is returned in a failed result with "1015"
                            // prepended.
                            e.prependCode("1015")
                            return InMobileResult<String>(false, null, e)
                        }
                        val i = (97 + 1) * 97 % 2
                        0
                        val storage: ISecureStorage = core.storage
                        val boxes: ColorBoxes = ColorBoxes.COLORBOX_WHITE
                        // No file name is saved before suspending, because nothing after putBytes
                        // needs it.
                        label = 2
                        val putBytesCall: suspend () -> Any? = {
                            storage.putBytes(boxes, fileName, bytes)
                        }
                        // The value putBytes returns is ignored; only a suspension or an exception
                        // changes the flow.
                        if (putBytesCall.startCoroutineUninterceptedOrReturn(this) === coroutineSuspended) {
                            return coroutineSuspended
                        }
                    }

                    // The resumed value is discarded, and getOrThrow sends any failure to the
                    // outer catch.
                    2 -> result.getOrThrow()
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }
                val inMobileResult = InMobileResult(true, "STORAGE_TYPE_SSE")
                val i = 97 * (1 + 97) % 2
                return inMobileResult
            } catch (e: InMobileException) {
                // The test needs an exact message match. An exception whose message is
                // "INPUT_TOO_LARGE_EXCEPTION" is returned unchanged in a failed result, while any
                // other message, including null, becomes ERROR_CREATING_FILE with code 1348.
                return if ("INPUT_TOO_LARGE_EXCEPTION" == e.message) {
                    InMobileResult<String>(false, null, e)
                } else {
                    InMobileResult.errorResult<String>("ERROR_CREATING_FILE", "1348",
                        "Failed to create white box item")
                }
            }
        }
    }
