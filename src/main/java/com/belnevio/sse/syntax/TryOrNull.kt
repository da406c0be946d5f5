package com.belnevio.sse.syntax

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio

/**
 * Run the provided function inside a try / catch
 * block. If an exception occurs, catch and log the error to
 * BIO.
 */
internal inline fun <T> tryOrNull(
    suppressError: Boolean = false,
    func: () -> T?,
): T? {
    return try {
        func()
    } catch (e: PackageManager.NameNotFoundException) {
        // A missing package is treated as an expected outcome, returning null without logging,
        // even when errors are not suppressed.
        null
    } catch (e: Exception) {
        if (!suppressError) e.bio()
        null
    }
}
