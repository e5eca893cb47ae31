/*
 * User profile, search, Facebook linking and token registration, each called on the main thread
 * and returning a LiveData of DataWrapper. Changes give a Boolean flag, while reads give a User or
 * a list of users.
 */
package com.rallarel.SwingCatalyst.domain

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.data.api.model.request.LinkFacebookRequest
import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AvatarResponse
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.User

import java.io.File

interface UserRepository {

    @MainThread
    fun getUserInfo(): LiveData<DataWrapper<User>>

    @MainThread
    fun updateUser(user: User): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun uploadAvatar(file: File): LiveData<DataWrapper<AvatarResponse>>

    @MainThread
    fun searchUsers(query: String): LiveData<DataWrapper<ListOf<User>>>

    /**
     * Unlinking needs a numeric user id and a string provider id, while linking takes a single
     * LinkFacebookRequest.
     */
    @MainThread
    fun unlinkFacebook(userId: Long, providerId: String): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun linkFacebook(request: LinkFacebookRequest): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun getUser(id: Long): LiveData<DataWrapper<User>>

    /**
     * Register, update and unregister all take the same TokenRequest and differ only in the
     * operation.
     */
    @MainThread
    fun registerToken(request: TokenRequest): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun updateToken(request: TokenRequest): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun unregisterToken(request: TokenRequest): LiveData<DataWrapper<Boolean>>
}
