/*
 * Gson request body for creating a swing. Only videoClips has no default, so callers must always
 * pass it. The nested VideoClip describes each clip, with its file size and upload URL, and is a
 * separate type from the domain VideoClip.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class CreateSwingRequest(
    @SerializedName("ClubType") val clubType: Int = 0,
    @SerializedName("Comment") val comment: String = "",
    @SerializedName("Handedness") val handedness: Int = 0,
    @SerializedName("Title") val title: String = "",
    @SerializedName("VideoClips") val videoClips: List<VideoClip>
) {
    /**
     * Unlike VideoClipModel, the frame rate here is an Int, so a Double rate has to be converted
     * first. The string fields default to empty rather than null, so Gson sends them as "" instead
     * of leaving them out.
     */
    data class VideoClip(
        @SerializedName("CameraBrand") val cameraBrand: String = "",
        @SerializedName("CameraPositionName") val cameraPositionName: String = "",
        @SerializedName("CameraType") val cameraType: Int = 0,
        @SerializedName("FileName") val fileName: String = "",
        @SerializedName("FileSizeBytes") val fileSizeBytes: Long = 0,
        @SerializedName("FileUploadUrl") val fileUploadUrl: String = "",
        @SerializedName("OriginalFrameRate") val originalFrameRate: Int = 0,
        @SerializedName("OriginalHeight") val originalHeight: Int = 0,
        @SerializedName("OriginalWidth") val originalWidth: Int = 0
    )
}
