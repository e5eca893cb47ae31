package com.rallarel.SwingCatalyst.domain

import com.rallarel.SwingCatalyst.domain.model.User1

/**
 * Holds auth tokens and the current user.
 */
interface PreferencesRepository {

    var authToken: String
    var refreshToken: String
    val user: User1
    fun saveUser(user: User1)
    fun clear()
}
