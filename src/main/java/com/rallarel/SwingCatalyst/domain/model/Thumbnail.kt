/*
 * Holds the size and url of one thumbnail image and converts it into a ThumbnailModel.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.rallarel.SwingCatalyst.data.api.model.base.ThumbnailModel

import java.io.Serializable

data class Thumbnail(
    var height: Int = 0,
    var width: Int = 0,
    var url: String = ""
) : Serializable {


    /**
     * Compares all three fields, which are the same fields the generated data class hashCode uses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Thumbnail) {
            return height == other.height && width == other.width && url == other.url
        }
        return false
    }

    fun toThumbnailModel(): ThumbnailModel {
        return ThumbnailModel(height, url, width)
    }
}
