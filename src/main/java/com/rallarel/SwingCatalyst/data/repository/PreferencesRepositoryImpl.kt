/*
 * Keeps the auth token, refresh token and current user in the given SharedPreferences, with the
 * user stored as a Gson JSON string. Every read goes through getString, so a missing key comes
 * back as an empty string rather than null. Every write goes through an editor and apply.
 */
package com.rallarel.SwingCatalyst.data.repository

import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.model.User

class PreferencesRepositoryImpl(private val mSharedPreferences: SharedPreferences) : PreferencesRepository {

    private val mGson = Gson()

    override var authToken: String
        get() = getString(PARAM_AUTH_TOKEN)
        set(authToken) = setString(PARAM_AUTH_TOKEN, authToken)

    override var refreshToken: String
        get() = getString(PARAM_REFRESH_TOKEN)
        set(refreshToken) = setString(PARAM_REFRESH_TOKEN, refreshToken)

    /**
     * Editor writes use apply, which updates the in-memory preferences at once and writes to disk
     * in the background, so a read right after a set sees the new value.
     */
    private fun setString(key: String, value: String) {
        val editor = mSharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getString(key: String): String {
        // A missing key, or a stored null, gives "", so the token getters and the user getter can
        // test emptiness instead of null.
        return mSharedPreferences.getString(key, "") ?: ""
    }

    override val user: User
        get() {
            // A stored empty string or no value gives a default User, so callers never get null.
            return if (!TextUtils.isEmpty(getString(PARAM_USER))) mGson.fromJson(getString(PARAM_USER), User::class.java) else User()
        }

    override fun saveUser(user: User) {
        // The user is stored as a JSON string under PARAM_USER, and the user getter parses it back
        // with the same Gson instance.
        setString(PARAM_USER, mGson.toJson(user))
    }

    override fun clear() {
        // This clears every key in this SharedPreferences file, not just the three keys defined
        // below.
        mSharedPreferences.edit().clear().apply()
    }

    companion object {
        private const val PARAM_AUTH_TOKEN = "PARAM_AUTH_TOKEN"
        private const val PARAM_REFRESH_TOKEN = "PARAM_REFRESH_TOKEN"
        private const val PARAM_USER = "USER"
    }
}
