/*
 * Keeps four mutable integer fields that a static initializer checks with fixed arithmetic, and
 * starts the core by handing a Context to ACHelper before MMECore.
 */
package com.belnevio.sse.core

import android.content.Context
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ACHelper

object CoreHelper {
    @JvmField
    var fallbackCode: Int = 1

    @JvmField
    var divisor: Int = 2

    @JvmField
    var stateFlag: Int = 22

    @JvmField
    var retryCount: Int = 0

    init {
        val a = getStartValue()
        val b = getUnitValue()
        // 46 * (1 + 46) = 2162 is even, so the branch below is skipped and stateFlag stays 22.
        val checkProduct = a * (b + a)

        if (checkProduct % divisor != 0) {
            stateFlag = 90
            retryCount = 16
        }

        val flag = stateFlag
        val mod = getModulusValue()
        // (1 + 22) * 22 = 506, and 506 % 2 = 0 matches retryCount 0, so the reset below is skipped
        // too.
        val product2 = (fallbackCode + flag) * flag
        val finalCheck = product2 % mod
        if (finalCheck != retryCount) {
            stateFlag = getStartValue()
            retryCount = getStartValue()
        }
    }

    @JvmStatic
    fun getStartValue(): Int {
        return 46
    }

    @JvmStatic
    fun getModulusValue(): Int {
        return 2
    }

    @JvmStatic
    fun getUnitValue(): Int {
        return 1
    }

    /**
     * If either setup call throws, the error is logged and stateFlag is left unchanged; otherwise
     * the second block always throws and catches, leaving stateFlag at 46.
     */
    fun coreStartup(context: Context) {
        try {
            ACHelper.setContext(context)
            MMECore.initializeCore(context)
        } catch (e: Exception) {
            Bio.e("Handle payload error", e)
            return
        }
        try {
            throw NullPointerException()
        } catch (e: Exception) {
            stateFlag = getStartValue()
        }
    }
}
