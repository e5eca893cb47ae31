package com.rallarel.SwingCatalyst.domain

import com.rallarel.SwingCatalyst.domain.model.User1

/**
 * Holds auth tokens and the current user. Any of these may be null.
 */
interface PreferencesRepository {

    var authToken: String?
    var refreshToken: String?
    fun getUser(): User1?
    fun saveUser(user: User1)
    fun clear()
}
