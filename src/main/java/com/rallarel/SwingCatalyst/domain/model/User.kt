/*
 * Holds a user's profile as a mutable, serializable domain object and converts it to the API-layer
 * UserModel, mapping nested emails, thumbnails and addresses through their own converters.
 * Read-only properties build display values or compare integer codes against the companion
 * constants. By default emails, avatars and addresses each start with one blank element, so
 * first-element getters read that empty entry until the lists are replaced.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.rallarel.SwingCatalyst.data.api.model.base.UserModel
import java.io.Serializable

data class User(
    var userId: Long = 0,
    var firstName: String? = null,
    var lastName: String? = null,
    var description: String? = null,
    var email: String? = null,
    var emails: MutableList<Email>? = mutableListOf(Email()),
    var avatar: String? = null,
    var avatars: List<Thumbnail>? = listOf(Thumbnail()),
    var addresses: MutableList<Address>? = mutableListOf(Address()),
    var handedness: Int = 0,
    var birthDate: String? = null,
    var gender: Int = 0,
    var mobilePhone: String? = null,
    var roles: List<String>? = null,
    var handicap: Int = 0,
    var isLinkedWithFacebook: Boolean = false,
    var maxAllowedUploads: Int = 0,
    var onlineRecordingCount: Int = 0,
    var height: Double = 0.0,
    var lengthUnit: Int = 0,
    var weight: Double = 0.0,
    var weightUnit: Int = 0,
) : Serializable {

    /**
     * Length codes are in the 100s and weight codes in the 200s; each flag below compares against
     * one code, so 0 or any other value reads as false.
     */
    companion object {
        const val HAND_LEFT = 1
        const val HAND_RIGHT = 2
        const val GENDER_MALE = 1
        const val GENDER_FEMALE = 2
        const val UNIT_HEIGHT_CM = 101
        const val UNIT_HEIGHT_FT = 102
        const val UNIT_WEIGHT_KG = 204
        const val UNIT_WEIGHT_LBS = 205
    }

    /**
     * Null lists stay null; roles is copied into a new mutable list.
     */
    fun toUserModel() = UserModel(
        userId,
        firstName,
        lastName,
        description,
        email,
        emails?.map { it.toEmailModel() },
        avatar,
        avatars?.map { it.toThumbnailModel() },
        addresses?.map { it.toAddressModel() },
        handedness,
        birthDate,
        gender,
        mobilePhone,
        roles?.toMutableList(),
        handicap,
        isLinkedWithFacebook,
        maxAllowedUploads,
        onlineRecordingCount,
        height,
        lengthUnit,
        weight,
        weightUnit,
    )

    val fullName
        get() = "$firstName $lastName"

    /**
     * Only the first address counts; a null or empty list, or a null country, gives "".
     */
    val country
        get() = if (addresses.isNullOrEmpty()) "" else addresses?.get(0)?.country ?: ""

    // Replaces all stored addresses with a single one holding only the city
    var city: String
        get() = if (addresses.isNullOrEmpty()) "" else addresses?.get(0)?.cityTownLocality ?: ""
        set(value) {
            if (!addresses.isNullOrEmpty()) addresses!!.clear()
            // Handles a null list, which clearing cannot reach, so the add below always has a
            // list.
            if (addresses == null) {
                addresses = mutableListOf()
            }
            addresses!!.add(Address(cityTownLocality = value))
        }

    // Prefers the direct avatar link, then the first thumbnail
    val avatarUrl
        get() = if (!avatar.isNullOrEmpty()) {
            avatar!!
        } else if (!avatars.isNullOrEmpty()) {
            avatars!![0].url
        } else ""

    val isMale
        get() = gender == GENDER_MALE

    /**
     * The default handedness of 0 reads as not right-handed, the same as HAND_LEFT.
     */
    val isRightHanded
        get() = handedness == HAND_RIGHT

    val isCm
        get() = lengthUnit == UNIT_HEIGHT_CM

    val isKg
        get() = weightUnit == UNIT_WEIGHT_KG
}
