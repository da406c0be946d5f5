package com.belnevio.sse.core.api

import com.belnevio.MMEConstants
import com.belnevio.sse.core.payload.OpaqueObjectImpl

class ApiCoreImpl : IApiCore{

    private val opaqueObjectCore by lazy{ OpaqueObjectImpl()}

    companion object {
        private var disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>? = null
        /**
         * Alternatives run longest first, so "1.2.3" matches as three parts instead of stopping at
         * "1.2".
         */
        private val versionPattern = Regex("((\\d+)\\.(\\d+)\\.(\\d+))|((\\d+)\\.(\\d+))|(\\d+)")
        const val PREF_SERVER_KEYS_MSG = "Q@843cU"
        const val PREF_ACCOUNT_GUID = "K9M4b(q"

        // Guard counters, re-checked and updated throughout this class
        @JvmField
        var stateB: Int = 0
        @JvmField
        var modulus: Int = 0
        @JvmField
        var offset: Int = 0
        @JvmField
        var guardState: Int = 0

        init{
            guardState = 35
            offset = 1
            modulus = 2

            // (1 + 35) * 35 = 1260, and 1260 % 2 is 0, which equals stateB's starting 0.
            val initialProduct = (guardState + offset) * guardState
            if ((offset + guardState) * guardState % modulus != stateB){
                guardState = getStepValue()
                stateB = 20
            }

            // Same product, so neither branch runs and guardState stays 35.
            if (initialProduct % modulus != 0){
                guardState = 18
                stateB = 20
            }
        }

        @JvmStatic
        fun getStepValue() : Int{
            val r = 62 + 1
            return r
        }
    }

}
