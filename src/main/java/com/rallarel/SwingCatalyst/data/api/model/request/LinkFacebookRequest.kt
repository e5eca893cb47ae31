/*
 * Describes an account-linking payload in which every field is a nullable string that defaults to
 * null, so a caller sets only the values it has.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, null properties are skipped during serialization, so any field
 * left unset is absent from the JSON body rather than sent as null.
 */
data class LinkFacebookRequest(@SerializedName("FirstName") var firstName: String? = null,
                               @SerializedName("LastName") var lastName: String? = null,
                               @SerializedName("Email") var email: String? = null,
                               @SerializedName("Provider") var provider: String? = null,
                               @SerializedName("ProviderUserId") var providerUserId: String? = null,
                               @SerializedName("ProfilePictureUrl") var profilePictureUrl: String? = null,
                               @SerializedName("ProviderUserName") var providerUserName: String? = null,
                               @SerializedName("Gender") var gender: String? = null,
                               @SerializedName("Password") var password: String? = null)
