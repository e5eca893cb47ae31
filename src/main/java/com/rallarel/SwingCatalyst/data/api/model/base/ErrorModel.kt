/*
 * Carries the JSON Errors list, which may be null, together with rawString.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName

data class ErrorModel constructor(
    @SerializedName("Errors") val errors: ArrayList<String>?,
    var rawString: String?
)
