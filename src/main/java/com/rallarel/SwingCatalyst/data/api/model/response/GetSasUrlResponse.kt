/*
 * Holds a container name, SAS code and URL from JSON, and as a Converter it hands back only the
 * URL.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.tools.Converter

data class GetSasUrlResponse(
        @SerializedName("ContainerName") val containerName: String,
        @SerializedName("SasCode") val sasCode: String,
        @SerializedName("url") val url: String) : Converter<String> {

    /**
     * ContainerName and SasCode are dropped here, so callers that need them must read this object
     * directly.
     */
    override fun convert(): String {
        return url
    }
}
