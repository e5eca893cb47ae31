/*
 * Wraps the token registration call: it adds the saved user's email to the device id and token,
 * then returns the repository's LiveData unchanged for the fragment to observe.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.welcome

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class WelcomeViewModel(
    private val userRepository: UserRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {
    /**
     * The saved user must have an email; otherwise the non-null assertion throws before any
     * request is made.
     */
    fun sendFirebaseToken(deviceId: String, token: String): LiveData<DataWrapper<Boolean>> {
        return userRepository.registerToken(TokenRequest(
            preferencesRepository.user.email!!,
            deviceId,
            token
        ))
    }
}
