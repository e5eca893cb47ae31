/*
 * Turns each authentication call on the injected service into a LiveData that holds a DataWrapper
 * result. Every method builds a request from its arguments and starts the call with enqueue. It
 * then returns a new, empty LiveData at once, and the callback fills it later. The only state kept
 * is the service, so each call sends its own request and gets its own LiveData.
 */
package com.rallarel.SwingCatalyst.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rallarel.SwingCatalyst.data.api.AuthApiService
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.api.model.request.RefreshTokenRequest
import com.rallarel.SwingCatalyst.data.api.model.request.ResetPasswordRequest
import com.rallarel.SwingCatalyst.data.api.model.request.SignInRequest
import com.rallarel.SwingCatalyst.data.api.model.request.SignUpRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AuthResponse
import com.rallarel.SwingCatalyst.data.tools.ConverterResultCallback
import com.rallarel.SwingCatalyst.data.tools.SimpleResultCallback
import com.rallarel.SwingCatalyst.data.tools.VoidResultCallback
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class AuthRepositoryImpl(private val mAuthApiService: AuthApiService) : AuthRepository {

    override fun signIn(email: String, password: String): LiveData<DataWrapper<AuthResponse>> {
        // This LiveData is created for each call and returned before the request finishes.
        // Observers see nothing until the callback sets a value, so callers must observe it rather
        // than read value right away.
        val liveData = MutableLiveData<DataWrapper<AuthResponse>>()
        mAuthApiService.signIn(SignInRequest(email, password))
            .enqueue(SimpleResultCallback {
                // MutableLiveData's setValue must run on the main thread, so this assignment
                // relies on the callback being delivered there.
                liveData.value = it
            })
        return liveData
    }

    override fun facebookSignIn(request: FacebookSignInRequest): LiveData<DataWrapper<AuthResponse>> {
        val liveData = MutableLiveData<DataWrapper<AuthResponse>>()
        mAuthApiService.facebookSignIn(request)
            .enqueue(SimpleResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String
    ): LiveData<DataWrapper<AuthResponse>> {
        val liveData = MutableLiveData<DataWrapper<AuthResponse>>()
        mAuthApiService.signUp(SignUpRequest(firstName, lastName, email, password))
            .enqueue(SimpleResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun signUpExternal(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        provider: String,
        providerUserId: String
    ): LiveData<DataWrapper<AuthResponse>> {
        val liveData = MutableLiveData<DataWrapper<AuthResponse>>()
        // Uses the six-argument SignUpRequest, which adds provider and providerUserId to the
        // fields signUp sends, and calls a separate service method.
        mAuthApiService.signUpExternal(
            SignUpRequest(
                firstName,
                lastName,
                email,
                password,
                provider,
                providerUserId
            )
        ).enqueue(SimpleResultCallback {
            liveData.value = it
        })
        return liveData
    }

    override fun resetPassword(email: String): LiveData<DataWrapper<Boolean>> {
        val liveData = MutableLiveData<DataWrapper<Boolean>>()
        mAuthApiService.resetPassword(ResetPasswordRequest(email))
            .enqueue(VoidResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun refreshToken(email: String, token: String, refreshToken: String): LiveData<DataWrapper<String>> {
        val liveData = MutableLiveData<DataWrapper<String>>()
        // Sends the email with both tokens. ConverterResultCallback supplies a
        // DataWrapper<String>, so the caller gets a String rather than an AuthResponse.
        mAuthApiService.refreshToken(RefreshTokenRequest(email, token, refreshToken))
            .enqueue(ConverterResultCallback {
                liveData.value = it
            })
        return liveData
    }

}
