/*
 * Holds one video clip as the API sends it, with each property bound by Gson to the PascalCase
 * JSON key in its annotation. toVideoClip turns it into the domain VideoClip.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.VideoClip
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can
 * call. A JSON key that is left out then keeps its default of 0, 0.0 or null.
 */
data class VideoClipModel(
    @SerializedName("Id"                    ) var id: Long = 0L,
    @SerializedName("LocalId"               ) var localId: Long = 0L,
    @SerializedName("RecordingId"           ) var recordingId: Long = 0L,
    @SerializedName("FileName"              ) var fileName: String? = null,
    @SerializedName("CameraPositionName"    ) var cameraPositionName: String? = null,
    @SerializedName("CameraType"            ) var cameraType: Int = 0,
    @SerializedName("OriginalFileSizeBytes" ) var originalFileSizeBytes: Long = 0,
    @SerializedName("OriginalFrameCount"    ) var originalFrameCount: Double = 0.0,
    @SerializedName("OriginalFrameRate"     ) var originalFrameRate:Double = 0.0,
    @SerializedName("OriginalHeight"        ) var originalHeight:Int = 0,
    @SerializedName("OriginalWidth"         ) var originalWidth:Int = 0
) : Serializable {
    /**
     * Copies each field across as it is, so frame count and frame rate stay Double. Each call
     * builds a new VideoClip.
     */
    fun toVideoClip(): VideoClip {
        // The arguments are positional, so their order must match VideoClip's constructor; the
        // trailing null fills its last parameter.
        return VideoClip(
            id,
            localId,
            recordingId,
            fileName,
            cameraPositionName,
            cameraType,
            originalFileSizeBytes,
            originalFrameCount,
            originalFrameRate,
            originalHeight,
            originalWidth,
            null
        )
    }
}
