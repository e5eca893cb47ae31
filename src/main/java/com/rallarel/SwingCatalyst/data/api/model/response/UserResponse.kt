/*
 * Gson fills a user record from JSON, including its addresses and profile picture thumbnails.
 * Every property is nullable, so a key absent from the JSON leaves that property null.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName

data class UserResponse (

    @SerializedName("UserId")
    var userId: Long?,
    @SerializedName("Email")
    var email: String?,
    @SerializedName("FirstName")
    var firstName: String?,
    @SerializedName("LastName")
    var lastName: String?,
    @SerializedName("ProfilePictureUrl")
    var profilePictureUrl: String?,
    @SerializedName("Addresses")
    var addresses: ArrayList<AddressResponse>?,
    @SerializedName("ProfilePictureThumbnails")
    var profilePictureThumbnails: ArrayList<ThumbnailsResponse>?

)
