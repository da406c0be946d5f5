package com.belnevio.sse.datacollection.snapshots

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.ScreenInfoModel

object ScreenInfoSnapshot : ISnapshot {

    /**
     * A null display or an unlisted rotation value maps to "PORTRAIT_NORMAL" rather than to one of
     * the four rotation labels.
     */
    private fun getOrientation(display: Display?) =
        when (display?.rotation) {
            Surface.ROTATION_0 -> "portrait"
            Surface.ROTATION_90 -> "landscape_right"
            Surface.ROTATION_180 -> "portrait_upside_down"
            Surface.ROTATION_270 -> "landscape_left"
            else -> "PORTRAIT_NORMAL"
        }

    override fun capture(): IDataModel = captureModels()

    fun captureModels(): ModelListWrapper<ScreenInfoModel> {

        val screenInfoList = mutableListOf<ScreenInfoModel>()
        val metrics =  DisplayMetrics()

        // ----------------------------COLLECT MULTIPLE DISPLAY INFO-----------------------------------

        // Returns the Display objects allowed to query Display metrics on this Context: a list of
        // Display objects, starting with the default and followed by others (if any).
        // This method allows for cases where Display metrics may differ per Display object such as when
        // connected to an external display.
        val displays =
            try {
                val displayManager =
                    MMECore.instance
                        .appContext
                        .getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                // If the cast yields null, the !! throws here, and the catch falls back to the
                // WindowManager default display.
                displayManager!!.displays.toList()
            } catch (e: Exception) {
                // Fallback to accessing the default display using {WindowManager}
                val windowManager =
                    MMECore.instance
                        .appContext
                        .getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                // This list can hold a single null entry when no WindowManager is available, so
                // the loop below treats each display as nullable.
                listOf(windowManager?.defaultDisplay).toList()
            }

        displays.forEach { display ->
            display?.getRealMetrics(metrics)

            // ----------------------------DISPLAY GENERAL INFORMATION ------------------------------------------

            // For a square device, screenHeight is the same as screenWidth
            val screenInfo = Point(metrics.widthPixels, metrics.heightPixels)

            // get the actionBarSize of the current theme. If missing,
            // we will treat it like an actionBar with zero height.
            val typedArray =
                MMECore.instance
                    .appContext
                    .obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))

            // The -1 default marks a theme without actionBarSize, and the subtraction below counts
            // it as zero height.
            val actionBarHeight = typedArray.getDimensionPixelSize(0, -1)
            // The size is read before recycling, because the TypedArray must not be used after
            // recycle().
            typedArray.recycle()

            // Get the usable screen height, subtracting the actionBar from the total heightPixels
            val screenHeightUsableHeight =
                metrics.heightPixels - (if (actionBarHeight > 0) actionBarHeight else 0)

            //----------------------------NIGHT MODE COLLECTION ------------------------------------------

            val nightMode: String? =
                when {
                    // Below Android Q nightMode stays null, so the model cannot tell "not
                    // collected" apart from a known mode.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        MMECore
                            .instance
                            .appContext
                            .resources.configuration.uiMode
                            .and(Configuration.UI_MODE_NIGHT_MASK)
                            .let {
                                // Only the night bits remain after masking, so any value other
                                // than YES or NO is reported as undefined.
                                when (it) {
                                    Configuration.UI_MODE_NIGHT_YES -> "nightmode_enabled"
                                    Configuration.UI_MODE_NIGHT_NO -> "nightmode_disabled"
                                    else -> "nightmode_undefined"
                                }
                            }
                    }
                    else -> null
                }

            val screenInfoModel =
                ScreenInfoModel(
                    boundsHeight = screenInfo.y,
                    boundsWidth = screenInfo.x,
                    height = screenHeightUsableHeight,
                    width = metrics.widthPixels,
                    density = 1,
                    orientation = getOrientation(display),
                    densityDpi = metrics.densityDpi.toFloat(),
                    scaledDensity = metrics.scaledDensity,
                    xdpi = metrics.xdpi,
                    ydpi = metrics.ydpi,
                    userInterfaceStyle = nightMode
                )

            // One model is added per display, in the order DisplayManager returns them, with the
            // default display first.
            screenInfoList.add(screenInfoModel)
        }
        // If DisplayManager reports no displays, the wrapper holds an empty list.
        return ModelListWrapper(screenInfoList)
    }

    override val snapshotType: Snapshots get() = Snapshots.SCREEN
}
