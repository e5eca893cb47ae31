// Stand-in for the Facebook Android SDK login classes (com.facebook.login: LoginManager, LoginResult):
// signs in only the account named by the system property `facebook.account` (format in
// com/facebook/Facebook.kt), else reports cancel. The result comes back as the SDK's does: through
// the activity's onActivityResult, posted on the main thread, to CallbackManager.onActivityResult.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.UUID
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.handlers[REQUEST_CODE] = { resultCode, data ->
            val account = data?.getStringExtra(EXTRA_ACCOUNT)
            if (resultCode == Activity.RESULT_OK && account != null) {
                val accessToken = AccessToken(UUID.randomUUID().toString(), JSONObject(account))
                AccessToken.setCurrentAccessToken(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            } else {
                callback.onCancel()
            }
        }
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        callbackManager.handlers.remove(REQUEST_CODE)
    }

    /** Records the request and answers it with the account the setting names, if any. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val fields = System.getProperty(ACCOUNT_SETTING)?.split(",")?.map { it.trim() }
        val data = Intent().putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        val signedIn = fields?.size == 4
        if (signedIn) data.putExtra(EXTRA_ACCOUNT, JSONObject().put("id", fields!![0]).put("email", fields[1])
            .put("first_name", fields[2]).put("last_name", fields[3]).toString())
        Handler(Looper.getMainLooper()).post {
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, REQUEST_CODE, if (signedIn) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        const val ACCOUNT_SETTING = "facebook.account"
        private const val REQUEST_CODE = 0xface
        private const val EXTRA_ACCOUNT = "account"
        private const val EXTRA_PERMISSIONS = "permissions"
        private val instance = LoginManager()

        @JvmStatic fun getInstance() = instance
    }
}
