/*
 * Carries the fields of a provider-based sign-in request, and Gson writes each property under its
 * SerializedName key, such as AccessToken or LoginProvider.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class FacebookSignInRequest(

        @SerializedName("ProviderKey")
        var providerKey: String,

        //Access token del usuario para el login
        @SerializedName("AccessToken")
        var accessToken: String,

        //Nombre del proveedor
        @SerializedName("LoginProvider")
        var loginProvider: String,

        //Email de la cuenta
        @SerializedName("Email")
        var email: String,


        @SerializedName("FirstName")
        var firstName: String,

        @SerializedName("LastName")
        var lastName: String
) {
        /**
         * The four-argument form fills FirstName and LastName with empty strings, so both keys are
         * still sent as empty text rather than left out.
         */
        constructor(providerKey: String, accessToken: String, loginProvider: String, email: String)
                : this(providerKey, accessToken, loginProvider, email, "", "")
}
