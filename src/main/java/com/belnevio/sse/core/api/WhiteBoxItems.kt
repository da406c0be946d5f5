package com.belnevio.sse.core.api

import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// The white box operations ApiCoreImpl runs, each handed to the helper that does its work.

/** Writes a new item once its policies pass. */
@Suppress("UNCHECKED_CAST")
internal suspend fun whiteBoxCreateItem(
    mme: IMMECore,
    name: String,
    data: ByteArray?,
    vararg policies: WhiteboxPolicy
): InMobileResult<String> = coroutineScope(
    WriteBytesSuspendLambda(name, arrayOf(*policies), mme, data!!, null)
        as suspend CoroutineScope.() -> InMobileResult<String>
)

/** Removes an item once its policies pass. */
internal suspend fun whiteBoxDestroyItem(
    mme: IMMECore,
    name: String,
    vararg policies: WhiteboxPolicy
): InMobileResult<String> = coroutineScope { WhiteboxCleanupCoroutine(name, policies, mme) }

/** Reads an item, when it exists, once its policies pass. */
@Suppress("UNCHECKED_CAST")
internal suspend fun IMMECore.readBytesIfExists(
    name: String,
    policies: Array<WhiteboxPolicy>
): InMobileResult<ByteArray> = coroutineScope(
    ReadBytesIfExistsLambda(name, policies, this, null)
        as suspend CoroutineScope.() -> InMobileResult<ByteArray>
)

/** Replaces an existing item once its policies pass. */
internal suspend fun IMMECore.whiteBoxUpdateItem(
    name: String,
    data: ByteArray?,
    policies: Array<WhiteboxPolicy>
): InMobileResult<String> = WhiteBoxItemUpdateCoroutine(name, policies, this, data!!)()
