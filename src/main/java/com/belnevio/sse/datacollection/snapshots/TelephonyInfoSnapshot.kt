/*
 * Reads the device's telephony state through the application context's TelephonyManager and
 * returns it as at most one TelephonyInfoModel for the snapshot system. capture turns the phone
 * type and SIM state integers into labels using the two private helpers. It then works out MCC,
 * MNC and the country ISO along a path chosen by phone type, and wraps the result. Exceptions are
 * passed to bio rather than thrown, so a failed capture yields an empty list.
 */
package com.belnevio.sse.datacollection.snapshots

import android.content.Context
import android.telephony.TelephonyManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.TelephonyInfoModel
import com.belnevio.sse.ext.bio

internal object TelephonyInfoSnapshot: ISnapshot {

    /**
     * Any phone-type value other than GSM, CDMA or SIP, such as PHONE_TYPE_NONE, falls through to
     * "Unknown".
     */
    private fun getPhoneType(phoneValue: Int): String {

        var value = "Unknown"

        if (phoneValue == TelephonyManager.PHONE_TYPE_GSM) {
            value = "GSM"
        } else if (phoneValue == TelephonyManager.PHONE_TYPE_CDMA) {
            value = "CDMA"
        } else if (phoneValue == TelephonyManager.PHONE_TYPE_SIP) {
            value = "SIP"
        }
        return value
    }

    /**
     * Only the five listed SIM states get a label, so values such as SIM_STATE_NOT_READY are
     * reported as "Unknown".
     */
    private fun getSimState(simValue: Int): String {

        if (simValue == TelephonyManager.SIM_STATE_ABSENT) {
            return "Absent"
        } else if (simValue == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
            return "Pin Required"
        } else if (simValue == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
            return "Puk Required"
        } else if (simValue == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
            return "Network Locked"
        } else if (simValue == TelephonyManager.SIM_STATE_READY) {
            return "Ready"
        }
        return "Unknown"
    }

    /**
        "PHONE_TYPE_CDMA":            2,
        "PHONE_TYPE_GSM":             1,
        "PHONE_TYPE_SIP":             3,
        "SIM_STATE_ABSENT":           1,
        "SIM_STATE_NETWORK_LOCKED":   4,
        "SIM_STATE_PIN_REQUIRED":     2,
        "SIM_STATE_PUK_REQUIRED":     3,
        "SIM_STATE_READY":            5,
    */
    override fun capture(): ModelListWrapper<TelephonyInfoModel> {
        // The object keeps no state between calls; each capture queries the telephony service
        // again and builds a new model.
        val context= MMECore.getInstance().appContext
        var model: TelephonyInfoModel? = null

        try {

            // The safe cast leaves telephonyManager null if the service is missing or of another
            // type; model then stays null and capture returns an empty list.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (telephonyManager != null) {

                var operatorMcc: String? = null
                var operatorMnc: String? = null
                var countryIso: String?=null

                // MCC and MNC come from the SIM operator on GSM and from system properties on CDMA
                if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM
                    && telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                    val simOperator = telephonyManager.simOperator
                    // Needs more than three characters so both parts are non-empty: "310260"
                    // splits into MCC "310" and MNC "260". A three-character value leaves both
                    // codes null and also skips countryIso.
                    if (simOperator != null && simOperator.length > 3) {
                        operatorMcc = simOperator.substring(0, 3)
                        countryIso = telephonyManager.simCountryIso
                        operatorMnc = simOperator.substring(3)
                    }
                } else if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    try {
                        // SystemProperties is reached by reflection; get is static, so the class
                        // object passed to invoke only fills the unused receiver slot.
                        val systemPropertiesClass : Class<*> = Class.forName("android.os.SystemProperties")
                        val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
                        val networkOperator = getMethod.invoke(systemPropertiesClass, "ro.cdma.home.operator.numeric") as? String

                        // countryIso is set even when the operator string is too short to split.
                        countryIso = getMethod.invoke(systemPropertiesClass, "gsm.operator.iso-country") as? String
                        if (networkOperator != null && networkOperator.length > 3) {
                            operatorMcc = networkOperator.substring(0, 3)
                            operatorMnc = networkOperator.substring(3)
                        }
                    } catch (excep: Exception) {
                        excep.bio()
                    }
                }

                // The MCC and MNC stay null when the phone type is not GSM or CDMA, or when a GSM
                // SIM is not ready.
                model = TelephonyInfoModel(
                    phoneType = getPhoneType(telephonyManager.phoneType),
                    simState = getSimState(telephonyManager.simState),
                    networkName = telephonyManager.networkOperatorName,
                    mobileCountryCode = operatorMcc,
                    mobileNetworkCode = operatorMnc,
                    isoCountryCode = countryIso
                )
            }
        } catch (ioe: Exception) {
            // An exception thrown before model is assigned leaves it null.
            ioe.bio()
        }

        // The result is a one-element list on success and an empty list otherwise, never null.
        if (model != null) {
            return ModelListWrapper(listOf(model))
        }

        return ModelListWrapper(emptyList())

    }

    override val snapshotType: Snapshots get() {
        return Snapshots.TELEPHONY_INFO
    }

}
