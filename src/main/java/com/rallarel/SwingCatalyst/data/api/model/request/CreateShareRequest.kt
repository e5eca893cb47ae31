/*
 * Gson request body for sharing a recording with another user; comment goes out under the key
 * Message.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class CreateShareRequest (
    @SerializedName("RecordingId"  ) val recordingId: Long,
    @SerializedName("SharedToUserId"  ) val userId: Long,
    @SerializedName("AllowReShare"  ) val allowReShare: Boolean,
    @SerializedName("Message"  ) val comment: String
)
