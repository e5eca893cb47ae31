/*
 * Reads the refreshed token from a JSON body and, through Converter, returns just the token
 * string.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.tools.Converter

data class RefreshTokenResponse(
    @SerializedName("Token")
    var token: String
) : Converter<String> {
    override fun convert(): String = token
}
