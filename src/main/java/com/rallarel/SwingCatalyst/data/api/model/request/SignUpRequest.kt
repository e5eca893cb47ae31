/*
 * Request body for sign-up, where Gson writes each property under its capitalised server key.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class SignUpRequest(
        @SerializedName("FirstName") var firstName: String,
        @SerializedName("LastName") var lastName: String,
        @SerializedName("Email") var email: String,
        @SerializedName("Password") var password: String,
        @SerializedName("Provider") var provider: String,
        @SerializedName("ProviderUserId") var providerUserId: String) {

    /**
     * For email-and-password sign-up, this passes empty strings for Provider and ProviderUserId,
     * so both keys are still sent.
     */
    constructor(firstName: String, lastName: String, email: String, password: String) : this(firstName, lastName, email, password, "", "")
}
