/*
 * Describes the JSON body of a recording for Gson, with each @SerializedName tying a capitalized
 * JSON key to a Kotlin property. A recording holds nullable lists of thumbnails and video clips.
 * Each clip in turn lists downloadable videos that carry the URL, expiry and frame size needed to
 * fetch a file. All properties are var, so parsed objects can be changed in place.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class RecordingResponse(
    @SerializedName("RecordingId")
    var recordingId: Long? = 0L,
    @SerializedName("Thumbnails")
    var thumbnails: List<Thumbnail>? = null,
    @SerializedName("VideoClipCount")
    var videoClipCount: Int? = 0,
    @SerializedName("VideoClips")
    var videoClips: List<VideoClip>? = null
) {
    data class Thumbnail(
        @SerializedName("FileSizeBytes")
        var fileSizeBytes: Long?,
        @SerializedName("Height")
        var height: Int?,
        @SerializedName("Url")
        var url: String?,
        @SerializedName("Width")
        var width: Int?
    )

    /**
     * onDemandStreamingVideos is typed List<Any>, so its elements are kept as generic parsed
     * values rather than a model class.
     */
    data class VideoClip(
        @SerializedName("DownloadableVideos")
        var downloadableVideos: List<DownloadableVideo>,
        @SerializedName("OnDemandStreamingVideos")
        var onDemandStreamingVideos: List<Any>,
        @SerializedName("VideoClipId")
        var videoClipId: Int?
    ) {
        data class DownloadableVideo(
            @SerializedName("AudioCodec")
            var audioCodec: Int?,
            @SerializedName("DownloadUrl")
            var downloadUrl: String?,               // Download URL is returned here
            @SerializedName("ExpirationDateTime")
            var expirationDateTime: String?,        // Expiration of the downloadUrl
            @SerializedName("FileSizeBytes")
            var fileSizeBytes: Long?,               // Size of the clip in bytes
            @SerializedName("FrameHeight")
            var frameHeight: Int?,                  // Clip height
            @SerializedName("FrameWidth")
            var frameWidth: Int?,                   // Clip width
            @SerializedName("MediaContainer")
            var mediaContainer: Int?,
            @SerializedName("Permissions")
            var permissions: Int?,
            @SerializedName("VideoClipId")
            var videoClipId: Long?,
            @SerializedName("VideoCodec")
            var videoCodec: Int?
        )
    }
}
