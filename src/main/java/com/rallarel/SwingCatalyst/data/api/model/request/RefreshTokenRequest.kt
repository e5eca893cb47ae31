/*
 * Holds an email with its current token and refresh token, which Gson serializes under the Email,
 * Token and RefreshToken keys.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(@SerializedName("Email") var email: String,
                               @SerializedName("Token") var token: String,
                               @SerializedName("RefreshToken") var refreshToken: String)
