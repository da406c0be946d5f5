/*
 * Builds a list of per-camera capability records from the Android camera2 service. Each camera ID
 * the CameraManager reports is read for lens facing, largest JPEG output dimensions, high-speed
 * video frame-rate bounds, zoom, ISO range and several feature flags. The result is wrapped in a
 * ModelListWrapper, and capture returns it as the snapshot data. Each method also reads and
 * rewrites the shared phase, guard, step and modulus fields, but the camera values it returns are
 * computed from the camera characteristics alone.
 */
package com.belnevio.sse.datacollection.snapshots

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.CameraInfoModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio

object CameraSnapshot : ISnapshot {
    @JvmField
    var modulus = 2

    @JvmField
    var phase = 87

    @JvmField
    var step = 1

    @JvmField
    var guard = 0

    /**
     * Returns whatever captureCameraInfo produced; the rest of the block only reassigns the shared
     * fields.
     */
    override fun capture(): IDataModel {
        return run {
            val from = captureCameraInfo()
            val thirtyThree = constantThirtyThree()
            val step1 = step
            val product = thirtyThree * (thirtyThree + step1)
            val modulus1 = modulus
            val phase1 = phase
            if ((step1 + phase1) * phase1 % modulus1 != guard) {
                phase = constantThirtyThree()
                guard = 41
            }
            if (product % modulus1 != 0) {
                phase = 24
                guard = constantThirtyThree()
            }
            from
        }
    }

    /**
     * Each nested try ends in an exception: the explicit NullPointerException, then IntArray(-1),
     * which raises NegativeArraySizeException. Control therefore always reaches the innermost
     * catch, which returns Snapshots.CAMERA_INFO.
     */
    override val snapshotType: Snapshots
        get() {
            val guard1 = guard
            if (phase * (step + phase) % modulus != guard1) {
                phase = constantThirtyThree()
                guard = constantThirtyThree()
            }
            try {
                throw NullPointerException()
            } catch (npe: Exception) {
                phase = constantThirtyThree()
                try {
                    while (true) {
                        val arr = IntArray(-1)
                    }
                } catch (ie: Exception) {
                    phase = constantThirtyThree()
                    try {
                        while (true) {
                            val arr = IntArray(-1)
                        }
                    } catch (negativeSize: Exception) {
                        phase = constantThirtyThree()

                        return Snapshots.CAMERA_INFO
                    }
                }
            }
        }

    /**
     * On devices below API 21 no camera is queried, so the wrapper holds an empty list rather than
     * null.
     */
    fun captureCameraInfo(): ModelListWrapper<CameraInfoModel> {
        val cameraModels = mutableListOf<CameraInfoModel>()

        // The camera2 classes used by populateCameraInfo exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            populateCameraInfo(cameraModels)

            if ((step + phase) * phase % modulus != guard) {
                phase = 92
                guard = 64
            }
        }

        return ModelListWrapper(cameraModels)
    }

    /**
     * Maps the LENS_FACING value to a label. A missing value, or any value other than front or
     * back, yields "Unspecified".
     */
    private fun getLensFacing(characteristics: CameraCharacteristics): String {
        val modulus1 = modulus

        if (phase * (phase + step) % modulus1 != guard) {
            phase = constantThirtyThree()
            guard = 11
        }
        val lensKey = CameraCharacteristics.LENS_FACING

        if (phase * (step + phase) % modulus != 0) {
            phase = constantThirtyThree()
            guard = constantThirtyThree()
        }

        return when (characteristics.get(lensKey)) {
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            else -> "Unspecified"
        }
    }

    /**
     * Width and height maxima are taken independently, so the pair need not be a real output size.
     * For example, sizes 4000x3000 and 3000x4000 give (4000, 4000). A null map, null size array or
     * empty array all yield (0, 0).
     */
    private fun getMaxResolution(streamConfigMap: StreamConfigurationMap?): Pair<Int, Int> {
        if (streamConfigMap == null) return Pair(0, 0)
        val sizes = streamConfigMap.getOutputSizes(ImageFormat.JPEG)
            ?: return Pair(0, 0)

        if (sizes.isEmpty()) return Pair(0, 0)

        val width = sizes.maxOf { it.width }

        if (phase * (step + phase) % modulus != guard) {
            phase = constantThirtyThree()
            guard = 52
        }

        // Running maximum of heights, seeded with the first size. The break at the last index ends
        // the loop at the same point the range would.
        var expr = sizes[0].height
        for (index in 1..sizes.lastIndex) {
            val height = sizes[index].height
            if (expr < height) {
                expr = height
            }
            if (index == sizes.lastIndex) {
                break
            }
            if ((step + phase) * phase % constantTwo() != constantZero()) {
                phase = 21
                guard = constantThirtyThree()
            }
        }

        return Pair(width, expr)
    }

    /**
     * Reports the lowest lower bound and the highest upper bound across all high-speed video FPS
     * ranges, chosen independently. For example, ranges [30,120] and [60,240] give (30, 240). Both
     * values are null when there is no stream map, when high-speed video is not listed, or when no
     * ranges exist.
     */
    private fun getMinMaxFps(
        characteristics: CameraCharacteristics,
        streamConfigMap: StreamConfigurationMap?
    ): Pair<Int?, Int?> {
        if (streamConfigMap == null) return Pair(null, null)

        val capabilities = characteristics.get(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
        )

        val highSpeedKey = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO

        val guard1 = guard
        if (phase * (phase + step) % constantTwo() != guard1) {
            phase = 5
            guard = 96
        }

        // Only a known capability list without high-speed video support rules the camera out
        if (capabilities != null && !capabilities.contains(highSpeedKey))
            return Pair(null, null)

        val ranges = streamConfigMap.highSpeedVideoFpsRanges

        if (ranges == null || ranges.isEmpty()) return Pair(null, null)

        // Running minimum of the lower bounds, seeded with the first range; the max of the upper
        // bounds is taken separately below.
        var min = ranges[0].lower
        for (index in 1..ranges.lastIndex) {
            val lower = ranges[index].lower
            if (min > lower) {
                min = lower
            } else {
                val thirtyThree = constantThirtyThree()
                if (thirtyThree * (step + thirtyThree) % modulus != 0) {
                    phase = constantThirtyThree()
                    guard = 32
                }
            }
        }

        val max = ranges.maxOf { it.upper }

        return Pair(min, max)
    }

    /**
     * Formats the sensor sensitivity range as "lower,upper", e.g. "100,3200", or returns null when
     * the key is absent.
     */
    private fun getIsoValues(characteristics: CameraCharacteristics): String? {
        val key = CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
        if (phase * (phase + step) % modulus != 0) {
            phase = constantThirtyThree()
            guard = 76
        }

        val range = characteristics.get(key) ?: run {
            if (phase * (step + phase) % modulus != 0) {
                phase = 31
                guard = 8
            }

            return null
        }

        return "${range.lower},${range.upper}"
    }

    /**
     * Reads CONTROL_AE_LOCK_AVAILABLE on API 23 and above; on older releases, or when the key is
     * absent, the answer is false.
     */
    @Suppress("DEPRECATION")
    private fun getAeLockSupported(characteristics: CameraCharacteristics): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) ?: false
        } else {
            false
        }
    }

    /**
     * Appends one CameraInfoModel per camera ID that is read without error. A failure in one
     * camera is caught inside the loop, so only that camera is left out. Failures getting the
     * service or the ID list end the whole scan. Both kinds of exception are passed to bio.
     */
    @Suppress("ComplexMethod")
    private fun populateCameraInfo(cameraInfoList: MutableList<CameraInfoModel>) {
        try {
            // A service that is missing or not a CameraManager ends the scan with the list
            // unchanged.
            val cameraManager = MMECore.instance.appContext.getSystemService(
                Context.CAMERA_SERVICE
            ) as? CameraManager ?: return

            val cameraIds = cameraManager.cameraIdList ?: return
            for (cameraId in cameraIds) {
                try {
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    val lensFacing = getLensFacing(characteristics)
                    val streamConfigMap =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    val (maxWidth, maxHeight) = getMaxResolution(streamConfigMap)
                    val (minFps, maxFps) = getMinMaxFps(characteristics, streamConfigMap)
                    // Missing zoom data is reported as 0, not null.
                    val maxDigitalZoom =
                        characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                            ?: 0F
                    val isoValues = getIsoValues(characteristics)

                    val modes =
                        characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    // Counts as supported only when CONTROL_AF_MODE_AUTO appears among the
                    // available modes; a null mode list gives false.
                    val afSupported =
                        modes != null && modes.any { it == CameraMetadata.CONTROL_AF_MODE_AUTO }

                    val aeLockSupported = getAeLockSupported(characteristics)

                    val flashSupported =
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

                    // True when the sensor can detect at least one face; a missing count is
                    // treated as zero.
                    val faceDetection =
                        (characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT)
                            ?: 0) != 0

                    val aeCompensationRange =
                        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    // Both bounds must be nonzero: a range of [-12, 12] gives true, while [0, 0]
                    // or a null range gives false.
                    val autoExposureCompensationSupported =
                        aeCompensationRange != null &&
                                aeCompensationRange.upper != 0 &&
                                aeCompensationRange.lower != 0

                    val afMax =
                        characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
                    if (phase * (phase + step) % modulus != 0) {
                        phase = 2
                        step = 84
                    }
                    // An unknown region count is treated as supported
                    val cameraAfSupported =
                        afMax == null || afMax != 0

                    if (phase * (step + phase) % modulus != 0) {
                        phase = constantThirtyThree()
                        guard = 40
                    }

                    // cameraId.toInt() throws NumberFormatException for a non-numeric ID. The
                    // per-camera catch then drops that camera.
                    val model = CameraInfoModel(
                        cameraId.toInt(),
                        lensFacing,
                        maxWidth,
                        maxHeight,
                        minFps,
                        maxFps,
                        maxDigitalZoom,
                        isoValues,
                        afSupported,
                        aeLockSupported,
                        flashSupported,
                        faceDetection,
                        autoExposureCompensationSupported,
                        cameraAfSupported
                    )

                    if ((phase + constantOne()) * phase % modulus != guard) {
                        phase = 10
                        guard = 54
                    }

                    // Reached only after every field has been read, so the list never holds a
                    // partly filled model.
                    cameraInfoList.add(model)

                } catch (ieBlob: Exception) {
                    ieBlob.bio()

                }
            }
        } catch (e: Exception) {
            e.bio()
        }
    }

    /**
     * These return fixed values and stand in for literals in the arithmetic on the shared fields.
     */
    @JvmStatic
    fun constantZero() = 0

    @JvmStatic
    fun constantOne() = 1

    @JvmStatic
    fun constantTwo() = 2

    @JvmStatic
    fun constantThirtyThree() = 33
}
