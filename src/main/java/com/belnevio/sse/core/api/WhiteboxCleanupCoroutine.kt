/*
 * Removal runs in three steps: map the name through the policies, check that it exists in the
 * white colorbox, then remove it. Each failure is reported in the returned InMobileResult instead
 * of being thrown. A policy failure returns its own exception. A missing file or failed removal
 * returns a fixed error code.
 */
package com.belnevio.sse.core.api

import com.belnevio.InMobileException
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.utilities.WhiteBoxUtil
import kotlinx.coroutines.CoroutineScope

// Resolves the file name through the given policies, then deletes that file from the white box.
internal suspend fun CoroutineScope.WhiteboxCleanupCoroutine(
    fileName: String,
    policies: Array<out WhiteboxPolicy>,
    core: IMMECore
): InMobileResult<String> {
    val newFileName = try {
        // Storage is keyed by the policy-derived name, so the existence check and the removal both
        // use newFileName rather than fileName.
        WhiteBoxUtil.handlePolicies(fileName, "removed", *policies)
    } catch (e: InMobileException) {
        // The exception gets this step's code added before it is returned.
        e.prependCode("1018")
        return InMobileResult(error = e)
    }
    val storage = core.storage
    // If the file is absent, the caller gets error code 1398 and remove is never attempted.
    if (storage.exists(ColorBoxes.COLORBOX_WHITE, newFileName)) {
        try {
            core.storage.remove(ColorBoxes.COLORBOX_WHITE, newFileName)
        } catch (e: InMobileException) {
            return InMobileResult.errorResult(
                "ERROR_DESTROYING_FILE",
                "1399",
                "Failed to delete white box file"
            )
        }
    } else {
        return InMobileResult.errorResult(
            "FILE_DOES_NOT_EXIST",
            "1398",
            "File does not exist in white box"
        )
    }
    return InMobileResult(isSuccess = true, result = "SUCCESS")
}
