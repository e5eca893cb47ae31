/*
 * Gives the profile screen thin delegations to its repositories. The user property reads and
 * writes the stored user in the preferences repository. The server calls (user info, avatar
 * upload, user update, link, unlink) return the user repository's LiveData wrapped in DataWrapper.
 * The Facebook methods pass the activity and its activity result to the social repository. The
 * FacebookSignInRequest carried by prepareFacebook's LiveData is the input that linkUser and
 * unlinkUser take.
 */
package com.rallarel.SwingCatalyst.presentation.screen.profile

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.request.LinkFacebookRequest
import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AvatarResponse
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SocialRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.User

import java.io.File

class ProfileViewModel(private val userRepository: UserRepository,
                       private val preferencesRepository: PreferencesRepository,
                       private val swingRepository: SwingRepository, private val socialRepository: SocialRepository) :
    ViewModel() {

    /**
     * The property keeps no copy: every get reads preferences again and every set saves at once.
     */
    var user: User
        get() {
            return preferencesRepository.user
        }
        set(user) {
            preferencesRepository.saveUser(user)
        }

    fun getServerUser(): LiveData<DataWrapper<User>> {
        return userRepository.getUserInfo()
    }

    fun uploadAvatar(file: File): LiveData<DataWrapper<AvatarResponse>> {
        return userRepository.uploadAvatar(file)
    }

    fun clearStorage() {
        preferencesRepository.clear()
    }

    fun updateUser(user: User): LiveData<DataWrapper<Boolean>> {
        return userRepository.updateUser(user)
    }

    fun loginFacebook(activity: Activity) {
        socialRepository.loginViaFacebook(activity)
    }

    fun loginRequestResult(requestCode: Int, resultCode: Int, data: Intent?) {
        socialRepository.getFacebookLoginResult(requestCode, resultCode, data)
    }

    fun prepareFacebook(): LiveData<DataWrapper<FacebookSignInRequest>> {
        return socialRepository.registerFacebookCallback()
    }

    fun linkUser(data: FacebookSignInRequest): LiveData<DataWrapper<Boolean>> {
        // Takes one snapshot so that every field in the request comes from the same read of
        // preferences.
        val user = this.user
        // Combines the stored profile with the Facebook data under the fixed provider label
        // "Facebook". The display name joins the first and last name with one space, so "Ann" and
        // "Lee" give "Ann Lee". The last two arguments are passed as null.
        return userRepository.linkFacebook(LinkFacebookRequest(user.firstName, user.lastName,
            user.email, "Facebook", data.providerKey, user.avatar,
            data.firstName + " " + data.lastName,
            null, null))
    }

    fun unlinkUser(data: FacebookSignInRequest): LiveData<DataWrapper<Boolean>> {
        // Only the providerKey comes from the sign-in data; the user id comes from the stored
        // user.
        return userRepository.unlinkFacebook(user.userId, data.providerKey)
    }

    fun unregisterToken(deviceId: String, token: String) {
        // The !! throws NullPointerException if the stored user has no email, so nothing is sent
        // then.
        userRepository.unregisterToken(TokenRequest(user.email!!, deviceId, token))
    }
}
