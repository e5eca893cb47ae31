/*
 * Parses a created swing's id and success flag, plus its video clips, each read into the nested
 * VideoClip holding only an id.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class CreateSwingResponse(
    @SerializedName("Id")
    val id: Long,

    @SerializedName("Success")
    val success: Boolean,

    @SerializedName("VideoClips")
    val videoClips: List<VideoClip>) {

    data class VideoClip(
        @SerializedName("Id")
        val id: Long)
}
