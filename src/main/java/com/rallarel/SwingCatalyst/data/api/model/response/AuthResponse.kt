/*
 * Login result holding the user and the access and refresh tokens; each is nullable because Gson
 * leaves absent keys null.
 */
package com.rallarel.SwingCatalyst.data.api.model.response

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.api.model.base.UserModel

data class AuthResponse(
        @SerializedName("User") var user: UserModel?,
        @SerializedName("Token") var token: String?,
        @SerializedName("RefreshToken") var refreshToken: String?)
