/*
 * Maps an address id and its optional city from JSON.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class AddressResponse(
    @SerializedName("Id") var id: Long,
    @SerializedName("CityTownLocality") var city: String?)
