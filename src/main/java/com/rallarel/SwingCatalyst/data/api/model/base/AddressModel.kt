/*
 * Holds one address as the API sends it, with each JSON key bound through its SerializedName
 * annotation, and converts it into the domain Address with toAddress. Being Serializable, a whole
 * instance can also be passed around as one object.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.domain.model.Address
import java.io.Serializable

/**
 * Every parameter has a default: ID 0, coordinates 0.0, primary flag false and text fields null. A
 * bare construction therefore yields a non-primary address at 0.0, 0.0 with no text.
 */
data class AddressModel(
    @SerializedName("Id") var addressId: Long = 0,
    @SerializedName("Type") var type: String? = null,
    @SerializedName("Country") var country: String? = null,
    @SerializedName("CountryIsoCode2") var countryIsoCode2: String? = null,
    @SerializedName("IsPrimary") var isPrimary: Boolean = false,
    @SerializedName("Latitude") var latitude: Double = 0.0,
    @SerializedName("Longitude") var longitude: Double = 0.0,
    @SerializedName("CityTownLocality") var cityTownLocality: String? = null,
    @SerializedName("Line1") var line1: String? = null,
    @SerializedName("Line2") var line2: String? = null,
    @SerializedName("Line3") var line3: String? = null,
    @SerializedName("StateProvinceCounty") var stateProvinceCounty: String? = null,
    @SerializedName("ZipOrPostCode") var zipOrPostCode: String? = null
) : Serializable {
    /**
     * Copies each field across by the same name, with no trimming or checks, so nulls and zero
     * coordinates pass straight into the Address.
     */
    fun toAddress(): Address {
        return Address(
            addressId = addressId,
            type = type,
            country = country,
            countryIsoCode2 = countryIsoCode2,
            isPrimary = isPrimary,
            latitude = latitude,
            longitude = longitude,
            cityTownLocality = cityTownLocality,
            line1 = line1,
            line2 = line2,
            line3 = line3,
            stateProvinceCounty = stateProvinceCounty,
            zipOrPostCode = zipOrPostCode
        )
    }
}
