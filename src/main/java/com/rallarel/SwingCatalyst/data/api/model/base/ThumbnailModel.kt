/*
 * Holds one thumbnail's size and URL as read from JSON and converts it to the domain Thumbnail.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.Thumbnail
import java.io.Serializable

data class ThumbnailModel(
    @SerializedName("Height")
    var height: Int = 0,
    @SerializedName("Url")
    var url: String = "",
    @SerializedName("Width")
    var width: Int = 0
): Serializable{
    fun toThumbnail(): Thumbnail {
        // Passes values in the order height, width, url, which differs from this class's field
        // order height, url, width.
        return Thumbnail(height, width, url)
    }
}
