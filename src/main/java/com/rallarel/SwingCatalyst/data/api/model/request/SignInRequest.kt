/*
 * Pairs an email and a password, which Gson serializes under the Email and Password keys.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class SignInRequest(@SerializedName("Email") var email: String,
                         @SerializedName("Password") var password: String)
