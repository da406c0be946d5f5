package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.serialization.annotations.SerializeNull

/**
 * Camera information collected for a single camera of the device.
 *
 * @property cameraId Camera identifier
 *
 * @property lensFacing Direction the lens faces
 *
 * @property maxResolutionWidth Max available resolution, width.
 * @property maxResolutionHeight Max available resolution, height.
 *
 * @property minFrameRate Min frame rate, or null when not available.
 * @property maxFrameRate Max frame rate, or null when not available.
 *
 * @property maxZoomFactor Max zoom available to the user.
 * @property isoValues ISO sensitivity values, or null when not available.
 */
data class CameraInfoModel(
        @SerializedName("camera_id")
        val cameraId: Int,
        @SerializedName("lens_facing")
        val lensFacing: String,

        @SerializedName("max_resolution_width")
        val maxResolutionWidth: Int,
        @SerializedName("max_resolution_height")
        val maxResolutionHeight: Int,

        @SerializedName("min_frame_rate")
        @SerializeNull
        val minFrameRate: Int? = null,
        @SerializedName("max_frame_rate")
        @SerializeNull
        val maxFrameRate: Int? = null,
        @SerializedName("max_zoom_factor")
        val maxZoomFactor: Float,
        @SerializedName("iso_values")
        @SerializeNull
        val isoValues: String? = null,
        @SerializedName("auto_focus_supported")
        val autoFocusSupported: Boolean,
        @SerializedName("auto_exposure_lock_supported")
        val autoExposureLockSupported: Boolean,
        @SerializedName("flash_supported")
        val flashSupported: Boolean,
        @SerializedName("face_detection_supported")
        val faceDetectionSupported: Boolean,
        @SerializedName("ev_compensation_supported")
        val evCompensationSupported: Boolean,
        @SerializedName("ev_metering_supported")
        val evMeteringSupported: Boolean
) : IDataModel {
    /**
     * Returns this same instance with its concrete type, so a caller holding it as IDataModel gets
     * the camera fields back without a copy, conversion or runtime cast that could fail. All
     * fields are vals, so the returned reference always sees the values given at construction.
     */
    override fun cast(): CameraInfoModel = this
}
