/*
 * Thin pass-through between the login screen and AuthRepository: each call forwards its arguments
 * unchanged and returns the repository's LiveData, which the caller observes for a
 * DataWrapper<AuthResponse> result.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class LoginViewModel(
    private val mAuthRepository: AuthRepository
) : ViewModel() {

    fun signIn(
        email: String,
        password: String
    ): LiveData<DataWrapper<AuthResponse>> {
        return mAuthRepository.signIn(
            email = email,
            password = password
        )
    }

    /**
     * Takes a prebuilt FacebookSignInRequest rather than separate fields, so building the request
     * is the caller's job.
     */
    fun facebookSignIn(request: FacebookSignInRequest): LiveData<DataWrapper<AuthResponse>> {
        return mAuthRepository.facebookSignIn(
            request = request
        )
    }
}
