/*
 * Retrofit declarations for authentication: password sign-in, Facebook external login, sign-up,
 * external sign-up, password reset and token refresh. Each method returns a Call that the caller
 * must execute or enqueue. The sign-in and sign-up calls share AuthResponse, while the reset call
 * returns no body.
 */
package com.rallarel.SwingCatalyst.data.api

import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.request.RefreshTokenRequest
import com.rallarel.SwingCatalyst.data.api.model.request.ResetPasswordRequest
import com.rallarel.SwingCatalyst.data.api.model.request.SignInRequest
import com.rallarel.SwingCatalyst.data.api.model.request.SignUpRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.data.api.model.response.RefreshTokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {

    @POST("/api/v1/Signin/externalLogin")
    fun facebookSignIn(@Body request: FacebookSignInRequest): Call<AuthResponse>

    @POST("/api/v1/SignIn/token")
    fun signIn(@Body signInRequest: SignInRequest): Call<AuthResponse>

    @POST("/api/v1/ResetPassword")
    fun resetPassword(@Body resetPassword: ResetPasswordRequest): Call<Void>

    @POST("/api/v1/SignUpExternal")
    fun signUpExternal(@Body signUpRequest: SignUpRequest): Call<AuthResponse>

    @POST("/api/v1/SignUp")
    fun signUp(@Body signUpRequest: SignUpRequest): Call<AuthResponse>

    /**
     * Returns its own RefreshTokenResponse rather than the AuthResponse used by sign-in.
     */
    @POST("/api/v1/Signin/refreshToken")
    fun refreshToken(@Body request: RefreshTokenRequest): Call<RefreshTokenResponse>
}
