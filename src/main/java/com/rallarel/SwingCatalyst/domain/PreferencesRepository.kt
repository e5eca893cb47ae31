package com.rallarel.SwingCatalyst.domain

import com.rallarel.SwingCatalyst.domain.model.User

/**
 * Holds auth tokens and the current user.
 */
interface PreferencesRepository {

    var authToken: String
    var refreshToken: String
    val user: User
    fun saveUser(user: User)
    fun clear()
}
