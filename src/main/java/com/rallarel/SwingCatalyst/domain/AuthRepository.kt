/*
 * Authentication operations, each called on the main thread and answered through a LiveData of
 * DataWrapper, which holds either the result or an Error.
 */
package com.rallarel.SwingCatalyst.domain

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

interface AuthRepository {

    @MainThread
    fun signIn(email: String, password: String): LiveData<DataWrapper<AuthResponse>>

    @MainThread
    fun signUp(firstName: String, lastName: String, email: String, password: String): LiveData<DataWrapper<AuthResponse>>

    @MainThread
    fun signUpExternal(firstName: String, lastName: String, email: String, password: String, provider: String, providerUserId: String): LiveData<DataWrapper<AuthResponse>>

    /**
     * Renewal needs the email together with both the current token and the refresh token, and
     * yields a String rather than an AuthResponse.
     */
    @MainThread
    fun refreshToken(email: String, token: String, refreshToken: String): LiveData<DataWrapper<String>>

    @MainThread
    fun facebookSignIn(request: FacebookSignInRequest): LiveData<DataWrapper<AuthResponse>>

    /**
     * The result is only a Boolean flag, with no response data.
     */
    @MainThread
    fun resetPassword(email: String): LiveData<DataWrapper<Boolean>>
}
