/*
 * Captures one snapshot of device identifiers and environment signals: peer-to-peer addresses, the
 * boot ID, several device and advertising IDs, mock-location state, GPS and Wi-Fi location, cell
 * tower data, camera count, screen size and an estimated factory-reset time. captureModelList
 * starts each lookup as an async job on the core's IO scope and computes the reset time inline. It
 * then blocks in runBlocking while SpoofHistoryModelCapture turns the pending results into a
 * single model. Most private readers here catch their own exceptions, report them through bio and
 * return a fixed default, so one failing source gives a placeholder instead of aborting the
 * capture.
 */
package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Point
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.SpoofHistoryModel
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionsGranted
import com.belnevio.sse.ext.stripIsoControlChars
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal object SpoofHistorySnapshot : ISnapshot {
    /**
     * Checked through permissionsGranted before either cell reader touches TelephonyManager; if
     * the check fails, the reader returns its (null, null) default.
     */
    private val requiredPermissions =
        arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ).asList()

    /**
     * Identifies this snapshot as SPOOF_HISTORY to callers that work through ISnapshot.
     */
    override val snapshotType: Snapshots get() = Snapshots.SPOOF_HISTORY

    override fun capture(): IDataModel {
        // Always yields a wrapper holding exactly one SpoofHistoryModel.
        return captureModelList()
    }

    // Collects every value concurrently on the IO scope, then waits for all of them to build the model.
    fun captureModelList(): ModelListWrapper<SpoofHistoryModel> {
        val mmeCore = MMECore.getInstance()
        // Running the block with scopeIO as receiver makes every async call below a child job on
        // that scope, so the lookups start at once and overlap.
        return mmeCore.scopeIO.run {
            val p2pAddress1Deffered =
                async {
                    P2pAddress1Check(mmeCore).hash()
                }

            val p2pAddress2Deffered =
                async {
                    P2pAddress2Check(mmeCore).hash()
                }

            val p2pAddress3Deffered =
                async {
                    P2pAddress3Check(mmeCore).hash()
                }

            val p2pAddress4Deffered =
                async {
                    p2pAddress4(mmeCore)
                }

            val bootIdDeffered = async { getBootId() }

            // Unlike the other values, this runs synchronously on the calling thread before the
            // model is built, and its result passes through stripIsoControlChars.
            val factoryResetTimeDeferred = getFactoryResetTime().stripIsoControlChars()

            val gsfIdDeffered =
                async {
                    GsfIdLookup(mmeCore)(this)
                }

            val drmIdDeffered =
                async {
                    readDrmId(mmeCore)
                }

            val androidIdDeffered =
                async {
                    readAndroidId(mmeCore)
                }

            val resilientIdDeffered =
                async {
                    resilientId(mmeCore)
                }

            val numOfCamerasDeferred =
                async {
                    getNumberOfCameras()
                }

            val screenSizeDeferred =
                async {
                    getScreenSize()
                }

            val mockLocationDeferred =
                async {
                    MockLocationCheck(mmeCore).detect()
                }

            // GPS and Wi-Fi locations are both read from the GPS data source.
            val locationSource = mmeCore.dataSources[DataSources.GPS]

            val locationGpsDeferred =
                async {
                    LocationGpsLookup(locationSource)(this)
                }

            val locationWifiDeferred =
                async {
                    LocationWifiLookup(locationSource)(this)
                }

            val advertisingIdDeferred =
                async {
                    readAdvertisingId(mmeCore)
                }

            val cdmaInfoDeferred =
                async {
                    getCdmaInfo()
                }

            val gsmInfoDeferred =
                async {
                    getGsmInfo()
                }

            val model =
                runBlocking {
                    with(SpoofHistoryModelCapture(
                        locationWifiDeferred,
                        locationGpsDeferred,
                        cdmaInfoDeferred,
                        gsmInfoDeferred,
                        numOfCamerasDeferred,
                        screenSizeDeferred,
                        bootIdDeffered,
                        p2pAddress1Deffered,
                        p2pAddress2Deffered,
                        p2pAddress3Deffered,
                        p2pAddress4Deffered,
                        mockLocationDeferred,
                        androidIdDeffered,
                        advertisingIdDeferred,
                        gsfIdDeffered,
                        drmIdDeffered,
                        resilientIdDeffered,
                        factoryResetTimeDeferred,
                    )) { invoke() }
                }

            // A labelled return is needed because a plain return here would exit captureModelList
            // and bypass the run block's result.
            return@run ModelListWrapper(listOf(model))
        }
    }

    private fun getCdmaInfo(): Pair<String?, String?> {
        var retPair: Pair<String?, String?> =
            Pair(
                null,
                null,
            )
        val appContext = MMECore.getInstance().appContext

        val telephonyManager: TelephonyManager? =
            (
                appContext
                    .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            )

        try {
            // The checks are ordered so that telephony data is only read with permission, a
            // service, a cell list and a CDMA phone type, in that order.
            if (appContext.permissionsGranted(requiredPermissions)) {
                if (telephonyManager != null) {
                    if (telephonyManager.allCellInfo != null) {
                        if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            // When several CDMA cells are listed, each match overwrites retPair,
                            // so the last one in the list wins.
                            for (cellInfo in telephonyManager.allCellInfo) {
                                if (cellInfo is CellInfoCdma) {
                                    retPair =
                                        Pair(
                                            cellInfo.cellIdentity.latitude.toString(),
                                            cellInfo.cellIdentity.longitude.toString(),
                                        )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A SecurityException or any other failure is reported and the method still returns
            // whatever retPair held at that point.
            e.bio()
        }

        return retPair
    }

    private fun getGsmInfo(): Pair<String?, String?> {
        var retPair: Pair<String?, String?> =
            Pair(
                null,
                null,
            )
        val appContext = MMECore.getInstance().appContext

        val telephonyManager: TelephonyManager? =
            (
                appContext
                    .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            )

        try {
            if (appContext.permissionsGranted(requiredPermissions)) {
                if (telephonyManager != null) {
                    if (telephonyManager.allCellInfo != null) {
                        if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                            // As in the CDMA reader, later GSM cells overwrite earlier ones, and
                            // the pair holds the cell ID first and the location area code second.
                            for (cellInfo in telephonyManager.allCellInfo) {
                                if (cellInfo is CellInfoGsm) {
                                    retPair =
                                        Pair(
                                            cellInfo.cellIdentity.cid.toString(),
                                            cellInfo.cellIdentity.lac.toString(),
                                        )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.bio()
        }

        return retPair
    }

    private fun getBootId(): String {
        var bootId: String? = null
        try {
            // Runs a shell process that prints the kernel's boot ID, which stays the same until
            // the device reboots.
            val p = Runtime.getRuntime().exec("cat /proc/sys/kernel/random/boot_id")
            bootId =
                InputStreamReader(p.inputStream).use { istream ->
                    BufferedReader(istream).use { reader ->
                        val text = reader.readText().trim()
                        // Output is read to the end before waitFor, so the child process cannot
                        // stall on a full output pipe while this thread waits on it.
                        p.waitFor()
                        // Trimming drops the trailing newline, and take caps the value at 50
                        // characters in case the output is longer than expected.
                        text.take(50)
                    }
                }
        } catch (e: java.lang.Exception) {
            e.bio()
        }
        // "0" stands in when the command or the read throws.
        return bootId ?: "0"
    }

    // The last-modified time of the USB gadget directory is taken as the time of the last factory reset.
    private fun getFactoryResetTime(): String {
        var assumedResetTime: String? = null
        try {
            val usbFile = File("/sys/class/android_usb")
            // File.lastModified returns 0 when the directory is missing or unreadable, which
            // formats as the epoch in the device's time zone rather than hitting the fallback
            // below.
            val lastModDate = usbFile.lastModified()
            assumedResetTime =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(lastModDate)
        } catch (e: Exception) {
            e.bio()
        }
        if (assumedResetTime == null) {
            // Only reached when an exception is thrown. Its "-0000" offset differs from the
            // "+0000" a formatted UTC epoch produces.
            assumedResetTime = "1970-01-01T00:00:00-0000"
        }
        return assumedResetTime
    }

    internal fun getScreenSize(): Point {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        var display: Display? = null
        try {
            // The non-null assertion and the index both throw if the DisplayManager is missing or
            // lists no displays, which sends control to the WindowManager fallback.
            display =
                (
                    MMECore.getInstance().appContext.getSystemService(
                        Context.DISPLAY_SERVICE,
                    ) as? DisplayManager
                )!!.displays[0]
        } catch (e: Exception) {
            display =
                (
                    MMECore.getInstance().appContext.getSystemService(
                        Context.WINDOW_SERVICE,
                    ) as? WindowManager
                )?.defaultDisplay
        }
        // getRealMetrics reports the full physical size, including system bars. If no display was
        // found, the metrics stay at zero and the result is Point(0, 0).
        display?.getRealMetrics(displayMetrics)
        // Example: a portrait 1080 by 2400 panel gives Point(1080, 2400), with width first.
        return Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    @TargetApi(21)
    internal fun getNumberOfCameras(): Int {
        var retVal: Int? = null
        try {
            // Below API 21 the older Camera API is used. From 21 on, cameras are counted through
            // CameraManager's ID list.
            if (Build.VERSION.SDK_INT < 21) {
                retVal = Camera.getNumberOfCameras()
            } else {
                val cManager =
                    MMECore.getInstance().appContext.getSystemService(
                        Context.CAMERA_SERVICE,
                    ) as? CameraManager

                cManager?.let {
                    retVal = it.cameraIdList?.size
                }
            }
        } catch (e: Exception) {
            e.bio()
        }
        // Returns 0 when the service is absent, the ID list is null or a call throws.
        return retVal ?: 0
    }
}
