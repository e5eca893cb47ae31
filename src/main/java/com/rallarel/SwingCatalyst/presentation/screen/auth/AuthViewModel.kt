/*
 * Keeps the auth state and the Facebook plumbing for the auth screen. Tokens and the user are
 * stored in PreferencesRepository. Facebook login, its result and its callback all go through
 * SocialRepository, and the callback is released when the view model is cleared.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SocialRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class AuthViewModel(
    private val mPreferencesRepository: PreferencesRepository,
    private val mSocialRepository: SocialRepository
) : ViewModel() {

    /**
     * Any non-empty stored token counts; its expiry is not checked here.
     */
    fun isAuthorized() = mPreferencesRepository.authToken.isNotEmpty()

    fun saveCredentials(credentials: AuthResponse) {
        // Throws if the token, refresh token or user is null.
        mPreferencesRepository.authToken = credentials.token!!
        mPreferencesRepository.refreshToken = credentials.refreshToken!!
        mPreferencesRepository.saveUser(credentials.user!!.toUser())
    }

    /**
     * Returns the repository's LiveData; the activity observes it once in onCreate.
     */
    fun registerFacebookCallback(): LiveData<DataWrapper<FacebookSignInRequest>> {
        return mSocialRepository.registerFacebookCallback()
    }

    fun loginViaFacebook(activity: Activity) {
        mSocialRepository.loginViaFacebook(activity)
    }

    fun getFacebookLoginResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mSocialRepository.getFacebookLoginResult(requestCode, resultCode, data)
    }

    override fun onCleared() {
        // Runs only when the view model is cleared, not when the activity is recreated.
        mSocialRepository.unregisterFacebookCallback()
        super.onCleared()
    }
}
