/*
 * Club record read from JSON by Gson, keyed by field names.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Club (
        @SerializedName("id")
        var id: Int,
        @SerializedName("name")
        var name: String,
        @SerializedName("icon")
        var icon: String
) : Serializable {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and toString.
     */
    var selected: Boolean = false
}
