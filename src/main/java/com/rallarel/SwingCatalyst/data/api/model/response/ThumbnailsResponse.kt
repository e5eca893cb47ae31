/*
 * Gson fills one thumbnail entry from JSON: its image Url with Width and Height.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class ThumbnailsResponse(

    @SerializedName("Height")
    var height: Int,
    @SerializedName("Url")
    var url: String,
    @SerializedName("Width")
    var width: Int

)
