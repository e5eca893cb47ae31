/*
 * Connects Facebook login to a LiveData that delivers either a FacebookSignInRequest or an error.
 * The caller first calls registerFacebookCallback and observes the returned LiveData, then calls
 * loginViaFacebook. It must pass its activity results to getFacebookLoginResult so the
 * CallbackManager can reach the registered callback, and it calls unregisterFacebookCallback when
 * done. On success, a Graph "me" request reads the profile fields and posts them. Errors post a
 * wrapped error, and cancel or error also revokes permissions and logs out.
 */
package com.rallarel.SwingCatalyst.data.repository

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.rallarel.SwingCatalyst.data.api.model.request.FacebookSignInRequest
import com.rallarel.SwingCatalyst.data.tools.errorFromThrowable
import com.rallarel.SwingCatalyst.domain.SocialRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import java.util.Arrays
import org.json.JSONException

class SocialRepositoryImpl(private val mCallbackManager: CallbackManager) : SocialRepository {
    private val mEmailValue: String = "email"
    private val mFirstNameValue: String = "first_name"
    private val mLastNameValue: String = "last_name"
    private val mIdValue: String = "id"
    private val mFbFetchDataKey = "fields"

    /**
     * Each call creates a new LiveData, and the callback it registers holds that LiveData.
     */
    override fun registerFacebookCallback(): LiveData<DataWrapper<FacebookSignInRequest>> {
        val liveData = MutableLiveData<DataWrapper<FacebookSignInRequest>>()

        LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                getUserData(loginResult.accessToken, liveData)
            }

            // A cancel posts nothing to the LiveData, so observers get no value for it.
            override fun onCancel() {
                logoutViaFacebook()
            }

            override fun onError(error: FacebookException) {
                // The error is posted before the revoke request starts, so observers see it
                // whether or not the logout later succeeds.
                liveData.value = error.errorFromThrowable()
                logoutViaFacebook()
            }
        })

        return liveData
    }

    override fun loginViaFacebook(activity: Activity) {
        // The "email" permission is what allows the me request to return an email; if it is
        // missing, the email stays "".
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"))
    }

    override fun unregisterFacebookCallback() {
        LoginManager.getInstance().unregisterCallback(mCallbackManager)
    }

    /**
     * Without this forwarding from the activity's result handler, none of the registered callback
     * methods are ever called.
     */
    override fun getFacebookLoginResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    // Revokes the app's permissions, then logs out locally once the request completes.
    private fun logoutViaFacebook() {
        // The request uses the current access token and logs out locally in its completion
        // callback, whatever the Graph response is.
        GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE
        ) { LoginManager.getInstance().logOut() }.executeAsync()

    }

    private fun getUserData(accessToken: AccessToken, liveData: MutableLiveData<DataWrapper<FacebookSignInRequest>>) {
        // Each field starts as "" and stays that way if the response lacks it, so the request is
        // always built with non-null strings.
        val request = GraphRequest.newMeRequest(accessToken) { jsonObject, response ->
            var firstName = ""
            var lastName = ""
            var id = ""
            var email = ""

            try {
                if (jsonObject.has("first_name")) {
                    firstName = jsonObject.getString("first_name")
                }
                if (jsonObject.has("last_name")) {
                    lastName = jsonObject.getString("last_name")
                }
                if (jsonObject.has("id")) {
                    id = jsonObject.getString("id")
                }
                if (jsonObject.has("email")) {
                    email = jsonObject.getString("email")
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                liveData.value = e.errorFromThrowable()
            }

            // The provider is always "Facebook", and the token sent is the login access token's
            // string.
            liveData.setValue(DataWrapper(FacebookSignInRequest(id, accessToken.token, "Facebook", email, firstName, lastName)))
        }

        val parameters = Bundle()
        // This limits the Graph response to the four fields read above, joined as
        // "email,first_name,last_name,id".
        parameters.putString(mFbFetchDataKey, "$mEmailValue,$mFirstNameValue,$mLastNameValue,$mIdValue")
        request.parameters = parameters
        request.executeAsync()
        // This runs as soon as the me request is queued, not inside its callback, so the two
        // requests run at the same time.
        logoutViaFacebook()
    }

}
