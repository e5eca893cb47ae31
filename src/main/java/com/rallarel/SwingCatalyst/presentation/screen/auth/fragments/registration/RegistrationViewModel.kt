/*
 * Forwards registration data from the UI to AuthRepository and returns the repository's LiveData
 * of DataWrapper<AuthResponse> for the caller to observe. It has two entry points. signUp handles
 * email/password accounts and is the one RegistrationFragment calls. signUpExternal also passes a
 * provider name and the user's id at that provider.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.registration

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class RegistrationViewModel(
    private val mAuthRepository: AuthRepository
) : ViewModel() {

    fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String
    ): LiveData<DataWrapper<AuthResponse>> {
        return mAuthRepository
            .signUp(
                firstName = firstName,
                lastName = lastName,
                email = email,
                password = password
            )
    }

    /**
     * Takes the same fields as signUp plus provider and providerUserId, and forwards all of them
     * by name without checks.
     */
    fun signUpExternal(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        provider: String,
        providerUserId: String
    ): LiveData<DataWrapper<AuthResponse>> {
        return mAuthRepository
            .signUpExternal(
                firstName = firstName,
                lastName = lastName,
                email = email,
                password = password,
                provider = provider,
                providerUserId = providerUserId
            )
    }
}
