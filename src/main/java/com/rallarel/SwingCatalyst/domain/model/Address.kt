/*
 * Holds a postal address with coordinates as a mutable, Serializable value and converts it into
 * the API-layer AddressModel.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.rallarel.SwingCatalyst.data.api.model.base.AddressModel

import java.io.Serializable

data class Address(
    var addressId: Long = 0,
    var type: String? = null,
    var country: String? = null,
    var countryIsoCode2: String? = null,
    var isPrimary: Boolean = false,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var cityTownLocality: String? = null,
    var line1: String? = null,
    var line2: String? = null,
    var line3: String? = null,
    var stateProvinceCounty: String? = null,
    var zipOrPostCode: String? = null
) : Serializable {

    /**
     * Passes all thirteen fields by position, so their order must match AddressModel's
     * constructor, or same-typed strings silently swap.
     */
    fun toAddressModel(): AddressModel {
        return AddressModel(addressId, type, country, countryIsoCode2, isPrimary, latitude, longitude, cityTownLocality, line1, line2, line3, stateProvinceCounty, zipOrPostCode)
    }
}
