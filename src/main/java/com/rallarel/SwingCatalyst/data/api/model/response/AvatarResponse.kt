/*
 * Reads the avatar upload URL from a JSON response.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class AvatarResponse(
    @SerializedName("UploadUrl")
    val url: String
)
