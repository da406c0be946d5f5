package com.belnevio.sse.core.api

import com.belnevio.InMobileException
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.utilities.WhiteBoxUtil

internal class WhiteBoxItemUpdateCoroutine constructor(
    private val name: String,
    private val policies: Array<WhiteboxPolicy>,
    private val core: IMMECore,
    private val bytes: ByteArray
) {
    suspend operator fun invoke(): InMobileResult<String> {
        //hand the requested name and the given policies to the policy handler
        //to get the name the item is stored under
        val generated = try {
            // copyOf passes a fresh array, so the handler cannot change this instance's policies.
            WhiteBoxUtil.handlePolicies(name, "allowed", *policies) as String
        } catch (e: InMobileException) {
            // Code 1016 is prepended to mark that the failure came from policy handling.
            e.prependCode("1016")
            return InMobileResult(false, null, e)
        }
        //the item must already exist in the white box before it is written
        if (!core.storage.exists(ColorBoxes.COLORBOX_WHITE, generated)) {
            return InMobileResult.errorResult("FILE_DOES_NOT_EXIST", "1398", "File does not exist in white box")
        }
        return try {
            core.storage.putBytes(ColorBoxes.COLORBOX_WHITE, generated, bytes)
            // On success the value is the storage type, not the generated name.
            InMobileResult(true, "STORAGE_TYPE_SSE")
        } catch (e: InMobileException) {
            // Only this message keeps the original exception; any other storage failure becomes
            // error 1366.
            if (e.message == "INPUT_TOO_LARGE_EXCEPTION") {
                //In this event, this exception is set into the result for inspection.
                InMobileResult(false, null, e)
            } else {
                InMobileResult.errorResult("ERROR_CREATING_FILE", "1366", "Failed to create white box item")
            }
        }
    }
}
