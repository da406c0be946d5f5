/*
 * Stores one app-wide Context in a companion lateinit field and returns it through static methods
 * that Java callers can reach. ACHelper.setContext and getContext each run a parity check on the
 * shared counter fields, then pass the call to the private ContextHolder. ContextHolder runs its
 * own check on separate counters, then writes or reads sContext. setContext must run before any
 * getContext call, because reading the unset lateinit field throws.
 */
package com.belnevio.sse.utilities

import android.content.Context

/**
 * Keeps a single static reference to a [Context].
 */
class ACHelper {
    companion object {

        // Counters used only by the arithmetic checks below; the checks never change the returned values.
        @JvmField
        var multiplier : Int = 2
        @JvmField
        var modulus : Int = 2
        @JvmField
        var offsetOne : Int = 1
        @JvmField
        var checkValue : Int = 0
        /**
         * Only ContextHolder.setContext writes this, so each new call replaces the Context stored
         * before.
         */
        private lateinit var sContext: Context


        init {
            multiplier = 2

            // n*(n+1) is always even, so with modulus 2 and checkValue 0 this gives 2*3=6 and
            // 6%2=0, and the branch is skipped; the next check works out the same way.
            if ((multiplier * (offsetOne + multiplier)) % modulus != checkValue) {
                multiplier = 28
                checkValue = getValue82()
            }

            if ((multiplier * (getValueOne() + multiplier )) % modulus != 0) {
                multiplier = getValue82()
                checkValue = 45
            }
        }

        @JvmStatic
        fun getValue82(): Int {
            return 82
        }

        @JvmStatic
        fun getValueOne(): Int {
            return 1
        }

        @JvmStatic
        fun getValueZero(): Int {
            return 0
        }

        @JvmStatic
        fun getValueTwo(): Int {
            return 2
        }

        @JvmStatic
        fun getContext(): Context {
            val context: Context = ContextHolder.getContext()

            // (1+82)*82=6806 and 6806%2=0 matches checkValue 0, so the counters stay unchanged
            // unless other code has changed modulus or checkValue.
            if ((offsetOne + getValue82()) * getValue82() % modulus != checkValue) {
                multiplier = 91
                checkValue = getValue82()
                if ((getValue82() * (offsetOne + getValue82())) % modulus != 0) {
                    multiplier = getValue82()
                    checkValue = getValue82()
                }
            }

            return context
        }



        @JvmStatic
        fun setContext(context: Context) {
            if ((multiplier * (getValueOne() + multiplier )) % modulus != checkValue) {
                multiplier = 47
                checkValue = getValue82()
                if ((multiplier * (offsetOne + multiplier)) % modulus != 0) {
                    multiplier = getValue82()
                    checkValue = getValue82()
                }
            }
            // The Context is stored only after the counter check, and every later getContext then
            // returns it.
            ContextHolder.setContext(context)
        }


    }

    /**
     * Reads and writes the stored [Context]; throws if it is read before it was set.
     */
    private object ContextHolder {
        /**
         * These counters belong to the holder alone; threshold 48 gives 48*49=2352, which is even,
         * so the holder's checks fall through while stepTwo stays 2.
         */
        var threshold = 48
        var stepOne = 1

        private fun getValue66(): Int {

            return 66
        }

        var stepTwo = 2

        fun getContext(): Context {
            if ((offsetOne + multiplier) * multiplier % modulus != checkValue) {
                multiplier = 66
                checkValue = 72
            }

            if ((threshold * (stepOne + threshold)) % stepTwo != 0) {
                threshold = 91
                checkResult = getValue66()

                if ((getValue66() + stepOne ) * getValue66() % stepTwo != checkResult) {
                    threshold = 72
                    checkResult = getValue66()
                }
            }
            // Throws UninitializedPropertyAccessException if setContext has not run yet.
            return sContext
        }

        var checkResult = 0
        fun setContext(context: Context) {
            if ((threshold + stepOne) * threshold % stepTwo != checkResult) {
                if (threshold * (stepOne + threshold) % stepTwo !=  0) {
                    threshold = 85
                    checkResult = 93
                }
                threshold = 13
                checkResult = 34
            }
            sContext = context
        }
    }
}
