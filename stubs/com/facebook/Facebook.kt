// Stand-in for the Facebook Android SDK core classes the app calls (com.facebook: AccessToken,
// CallbackManager, FacebookCallback, FacebookException, GraphRequest, GraphResponse, HttpMethod):
// a sign-in service with no network. LoginManager (com.facebook.login) signs in only the account
// named by the system property `facebook.account`, written as `id,email,first name,last name`
// (e.g. -Dfacebook.account=1001,fiona@example.com,Fiona,Baker); without it the login is cancelled.
// The "me" Graph request answers that account's fields.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class FacebookException(message: String? = null) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

enum class HttpMethod { GET, POST, DELETE }

/** A signed-in session: the token and the profile of the account it was issued for. */
class AccessToken(val token: String, internal val account: JSONObject) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic fun getCurrentAccessToken() = current
        @JvmStatic fun setCurrentAccessToken(accessToken: AccessToken?) { current = accessToken }
    }
}

/** Routes activity results to the handlers registered for their request codes. */
class CallbackManager private constructor() {
    internal val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        handlers[requestCode]?.invoke(resultCode, data) != null

    object Factory {
        fun create() = CallbackManager()
    }
}

class GraphResponse(val jsonObject: JSONObject)

class GraphRequest(
    private val accessToken: AccessToken?,
    private val graphPath: String?,
    var parameters: Bundle? = null,
    private val httpMethod: HttpMethod? = HttpMethod.GET,
    private val callback: Callback? = null
) {
    fun interface Callback { fun onCompleted(response: GraphResponse) }

    fun interface GraphJSONObjectCallback { fun onCompleted(obj: JSONObject, response: GraphResponse) }

    /** Answers on the main thread, after the calls already queued there. */
    fun executeAsync() {
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(GraphResponse(execute())) }
    }

    // A DELETE of the permissions revokes the token; any other request reads the token's profile,
    // limited to the "fields" parameter when given.
    private fun execute(): JSONObject {
        if (httpMethod == HttpMethod.DELETE && graphPath?.trim('/') == "me/permissions") {
            if (accessToken != null && AccessToken.getCurrentAccessToken() === accessToken) AccessToken.setCurrentAccessToken(null)
            return JSONObject().put("success", accessToken != null)
        }
        val account = accessToken?.account ?: JSONObject()
        val fields = parameters?.getString("fields")?.split(",") ?: account.keys().asSequence().toList()
        return JSONObject().apply { fields.filter(account::has).forEach { put(it, account.get(it)) } }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) =
            GraphRequest(accessToken, "me") { callback?.onCompleted(it.jsonObject, it) }
    }
}
