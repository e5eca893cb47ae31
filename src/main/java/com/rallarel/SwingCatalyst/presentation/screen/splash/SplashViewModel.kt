/*
 * Reads stored credentials from PreferencesRepository and asks AuthRepository to refresh them. The
 * splash screen checks isAuthorized first and calls refreshToken only when a non-empty auth token
 * is stored.
 */
package com.rallarel.SwingCatalyst.presentation.screen.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class SplashViewModel(
    private val mPreferencesRepository: PreferencesRepository,
    private val mAuthRepository: AuthRepository
): ViewModel() {

    fun isAuthorized() = mPreferencesRepository.authToken.isNotEmpty()

    /**
     * Throws NullPointerException when the stored user has no email.
     */
    fun refreshToken(): LiveData<DataWrapper<String>> = mAuthRepository.refreshToken(
        mPreferencesRepository.user.email ?: throw NullPointerException(),
        mPreferencesRepository.authToken,
        mPreferencesRepository.refreshToken
    )

    fun saveToken(token: String) { mPreferencesRepository.authToken = token }

}
