package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import com.belnevio.MMEConstants
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.DeviceInfoModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionGranted

/**
 * Captures the device information of [DeviceInfoSnapshot] and adds the
 * device's phone numbers (MSISDN1 / MSISDN2) to it.
 */
internal object DeviceInfoSnapshotFull: ISnapshot {

    /**
     * Collects MSISDN numbers from the OS.
     *
     * - API 22+: queries [SubscriptionManager] via [getNumbersFromSubscription], falls back
     *   to [getNumbersFromTelephony] if it returns null
     * - API < 22: always uses [getNumbersFromTelephony]
     *
     * Respects the `PHONE_STATE` disclosure flag. Returns (null, null) if phone state
     * permission is ungranted or disclosure is explicitly `false`. Errors during the
     * lookup are reported through [bio] and also give (null, null).
     *
     * @return pair of (MSISDN1, MSISDN2), either may be null
     */
    private fun getDeviceInfo(): Pair<String?,String?> {
        val disclosures = ApiCoreImpl.disclosureMap
        // A null disclosure map or a missing PHONE_STATE key counts as enabled; only an explicit
        // false turns the number lookup off.
        val msisdnEnabled = disclosures?.get(MMEConstants.DISCLOSURES.PHONE_STATE)?:true
        return if (
            MMECore.instance.appContext.permissionGranted(
                Manifest.permission.READ_PHONE_STATE)
            &&
            msisdnEnabled
        ) {
            try{
                // SubscriptionManager needs API 22 (LOLLIPOP_MR1), so older devices read only the
                // single TelephonyManager line number.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1){
                    getNumbersFromTelephony()
                } else {
                    // Fallback happens only when the subscription lookup returns null (no service
                    // or no active subscriptions). A pair holding null numbers is returned as is.
                    getNumbersFromSubscription()?:getNumbersFromTelephony()
                }
            }catch(e:Exception){
                e.bio()
                Pair(null, null)
            }
        } else {
            Pair(null, null)
        }
    }

    /**
     * Retrieves up to two phone numbers from active subscriptions via [SubscriptionManager].
     * Only available on API 22+. Returns null if the service is unavailable or
     * no active subscriptions exist.
     *
     * @return pair of (MSISDN1, MSISDN2), either may be null; or null if unavailable
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun getNumbersFromSubscription(): Pair<String?, String?>? {
        val sm = MMECore.instance.appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        val sis = sm?.activeSubscriptionInfoList
        return if(sis!=null && sis.isNotEmpty()){
            // The first active subscription fills MSISDN1 and the second, if present, fills
            // MSISDN2; any further ones are ignored. One SIM gives (number, null).
            Pair(sis[0].number,sis.getOrNull(1)?.number)
        }else{
            null
        }
    }

    /**
     * Retrieves the device phone number from TelephonyManager as a fallback.
     * On API 26+, also checks for `READ_PHONE_NUMBERS` permission. Returns
     * (null, null) if that permission is missing.
     *
     * Only populates MSISDN1 — MSISDN2 is not available through this API.
     *
     * @return pair of (MSISDN1, null); MSISDN2 is always null
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private fun getNumbersFromTelephony(): Pair<String?,String?>{
        val ctx = MMECore.instance.appContext
        // On API 26 (O) and above, the line number is read only when READ_PHONE_NUMBERS is granted
        // as well.
        if(
            Build.VERSION.SDK_INT>= Build.VERSION_CODES.O &&
            !ctx.permissionGranted(Manifest.permission.READ_PHONE_NUMBERS)
        ){
            return Pair(null, null)
        }
        val msisdn1 = (ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number
        return Pair(msisdn1, null)
    }

    /**
     * Captures the device information of [DeviceInfoSnapshot.capture] and adds
     * the phone numbers from [getDeviceInfo] to it.
     *
     * Returns an empty [ModelListWrapper] if the base [DeviceInfoSnapshot] capture returns
     * null or an empty list.
     *
     * @return a [ModelListWrapper] containing a single [DeviceInfoModel] with full fields,
     *         or an empty wrapper if base device info is unavailable
     */
    @Suppress("DEPRECATION")
    override fun capture(): ModelListWrapper<DeviceInfoModel> {
        val modelList = mutableListOf<DeviceInfoModel>()
        val infoList = DeviceInfoSnapshot.capture()
        // An empty or null base capture skips the phone lookup and yields an empty wrapper.
        if(!infoList.isNullOrEmpty()) {
            // Only the first base model is kept; any further entries are dropped.
            val info = infoList[0]
            val (msisdn1, msisdn2) = getDeviceInfo()
            // copy keeps every base field and replaces only the two cell numbers.
            modelList.add(
                info.copy(
                    cellNumber = msisdn1,
                    cellNumber2 = msisdn2,
                )
            )
        }
        return ModelListWrapper(modelList)
    }

    override val snapshotType: Snapshots get() {
        return Snapshots.DEVICE_INFO
    }
}
