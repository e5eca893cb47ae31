/*
 * Facebook login: registering a callback gives a LiveData of the resulting FacebookSignInRequest,
 * login starts from an Activity, and the result method takes the same arguments as
 * onActivityResult.
 */
package com.rallarel.SwingCatalyst.domain

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

interface SocialRepository {

    fun registerFacebookCallback(): LiveData<DataWrapper<FacebookSignInRequest>>
    fun unregisterFacebookCallback()
    fun loginViaFacebook(activity: Activity)
    fun getFacebookLoginResult(requestCode: Int, resultCode: Int, data: Intent?)
}
