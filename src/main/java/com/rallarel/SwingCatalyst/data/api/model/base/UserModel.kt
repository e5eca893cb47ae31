/*
 * Holds a user record in the shape the API's JSON uses and maps it to the domain User. Each
 * @SerializedName key names the JSON field Gson reads into the matching property. Callers that
 * work through Converter call convert(), which gives the same result as toUser(). The nested
 * email, thumbnail and address models are each mapped through their own converter method.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.User
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-arg constructor. A missing
 * numeric or boolean key leaves 0, 0.0 or false, and a missing string stays null. Unit and code
 * fields such as handedness, gender, lengthUnit and weightUnit pass through as raw ints.
 */
data class UserModel (
    @SerializedName("UserId")
    var userId: Long = 0L,
    @SerializedName("FirstName")
    var firstName: String? = null,
    @SerializedName("LastName")
    var lastName: String? = null,
    @SerializedName("Description")
    var description: String? = null,
    @SerializedName("Email")
    var email: String? = null,
    @SerializedName("Emails")
    var emails: List<EmailModel>? = listOf(EmailModel()),
    @SerializedName("ProfilePictureUrl")
    var avatar: String? = null,
    @SerializedName("ProfilePictureThumbnails")
    var avatars: List<ThumbnailModel>? = listOf(ThumbnailModel()),
    @SerializedName("Addresses")
    var addresses: List<AddressModel>? = listOf(AddressModel()),
    @SerializedName("Handedness")
    var handedness: Int = 0,
    @SerializedName("BirthDate")
    var birthDate: String? = null,
    @SerializedName("Gender")
    var gender: Int = 0,
    @SerializedName("MobilePhone")
    var mobilePhone: String? = null,
    @SerializedName("Roles")
    var roles: MutableList<String>? = null,
    @SerializedName("Handicap")
    var handicap: Int = 0,
    @SerializedName("IsLinkedWithFacebook")
    var isLinkedWithFacebook: Boolean = false,
    @SerializedName("MaxAllowedUploads")
    var maxAllowedUploads: Int = 0,
    @SerializedName("OnlineRecordingCount")
    var onlineRecordingCount: Int = 0,
    @SerializedName("Height")
    var height: Double = 0.0,
    @SerializedName("LengthUnit")
    var lengthUnit: Int = 0,
    @SerializedName("Weight")
    var weight: Double = 0.0,
    @SerializedName("WeightUnit")
    var weightUnit: Int = 0,
): Serializable, Converter<User> {
    // Delegates so that code using the Converter interface and direct toUser() callers get the
    // same mapping.
    override fun convert(): User {
        return toUser()
    }

    // A null list stays null. A list missing from the JSON still maps its one default entry. roles
    // is handed over as is, with no mapping or copy here. Emails and addresses are turned into
    // MutableLists.
    fun toUser(): User {
        // Scalar fields copy across one to one by name. Unlike emails and addresses, avatars ends
        // up as a read-only List.
        return User(
            userId = userId,
            firstName = firstName,
            lastName = lastName,
            description = description,
            email = email,
            emails = emails?.map { it.toEmail() }?.toMutableList(),
            avatar = avatar,
            avatars = avatars?.map { it.toThumbnail() },
            addresses = addresses?.map { it.toAddress() }?.toMutableList(),
            handedness = handedness,
            birthDate = birthDate,
            gender = gender,
            mobilePhone = mobilePhone,
            roles = roles,
            handicap = handicap,
            isLinkedWithFacebook = isLinkedWithFacebook,
            maxAllowedUploads = maxAllowedUploads,
            onlineRecordingCount = onlineRecordingCount,
            height = height,
            lengthUnit = lengthUnit,
            weight = weight,
            weightUnit = weightUnit,
        )
    }
}
