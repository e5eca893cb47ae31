/*
 * Passes a query straight to the user repository and returns its LiveData of a DataWrapper around
 * a ListOf users, adding no filtering or caching.
 */
package com.rallarel.SwingCatalyst.presentation.screen.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.User

class SearchViewModel(private val mUserRepository: UserRepository) : ViewModel() {

    fun searchUsers(query: String): LiveData<DataWrapper<ListOf<User>>> {
        return mUserRepository.searchUsers(query)
    }
}
