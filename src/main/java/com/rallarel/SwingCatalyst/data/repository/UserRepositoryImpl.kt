/*
 * Serves user requests by starting an asynchronous call on the injected API service and handing
 * back a LiveData that is filled in when the call finishes. Every method has the same shape:
 * create a MutableLiveData, enqueue the call with a callback whose lambda assigns value, then
 * return that LiveData at once. Observers therefore see no value until the response is delivered.
 * The callback type sets the payload: ConverterResultCallback where a domain type such as User is
 * expected, SimpleResultCallback for the raw avatar response, and VoidResultCallback where only a
 * Boolean result is reported.
 */
package com.rallarel.SwingCatalyst.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rallarel.SwingCatalyst.data.api.UserApiService
import com.rallarel.SwingCatalyst.data.api.model.request.LinkFacebookRequest
import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AvatarResponse
import com.rallarel.SwingCatalyst.data.tools.ConverterResultCallback
import com.rallarel.SwingCatalyst.data.tools.SimpleResultCallback
import com.rallarel.SwingCatalyst.data.tools.VoidResultCallback
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.User

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UserRepositoryImpl(
        private val mUserApiService: UserApiService
) : UserRepository {

    /**
     * run makes the new MutableLiveData the receiver, so value inside the lambda and the trailing
     * this both refer to it.
     */
    override fun searchUsers(query: String): LiveData<DataWrapper<ListOf<User>>> = MutableLiveData<DataWrapper<ListOf<User>>>().run {
        mUserApiService
                .searchUsers(query)
                .enqueue(ConverterResultCallback { value = it })
        // The call has only been queued at this point, so the caller gets an empty LiveData that
        // is updated later.
        this
    }

    override fun uploadAvatar(file: File): LiveData<DataWrapper<AvatarResponse>> = MutableLiveData<DataWrapper<AvatarResponse>>().run {
        // The part is always labelled image/png, whatever the file's real format, and the file is
        // read from disk when the request body is written.
        val requestFile = file.asRequestBody("image/png".toMediaTypeOrNull())
        // The multipart field is named file, and the upload uses the local file name as its
        // filename.
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        mUserApiService
                .uploadAvatar(body)
                .enqueue(SimpleResultCallback { value = it })
        this
    }

    override fun getUserInfo(): LiveData<DataWrapper<User>> = MutableLiveData<DataWrapper<User>>().run {
        mUserApiService
                .getUserInfo()
                .enqueue(ConverterResultCallback { value = it })
        this
    }

    override fun getUser(id: Long): LiveData<DataWrapper<User>> = MutableLiveData<DataWrapper<User>>().run {
        mUserApiService
                .getUser(id)
                .enqueue(ConverterResultCallback { value = it })
        this
    }

    override fun updateUser(user: User): LiveData<DataWrapper<Boolean>> = MutableLiveData<DataWrapper<Boolean>>().run {
        // The user id goes as a separate argument beside the converted model rather than being
        // taken from the body.
        mUserApiService
                .updateUser(user.userId, user.toUserModel())
                .enqueue(VoidResultCallback { value = it })
        this
    }

    override fun linkFacebook(request: LinkFacebookRequest): LiveData<DataWrapper<Boolean>> =
            MutableLiveData<DataWrapper<Boolean>>().run {
                mUserApiService
                        .connectFacebook(request)
                        .enqueue(VoidResultCallback { value = it })
                this
            }

    /**
     * Unlinking needs both the user id and the provider id, unlike linking, which sends a single
     * request object.
     */
    override fun unlinkFacebook(userId: Long, providerId: String): LiveData<DataWrapper<Boolean>> =
            MutableLiveData<DataWrapper<Boolean>>().run {
                mUserApiService
                        .disconnectFacebook(userId, providerId)
                        .enqueue(VoidResultCallback { value = it })
                this
            }

    override fun registerToken(request: TokenRequest): LiveData<DataWrapper<Boolean>> =
            MutableLiveData<DataWrapper<Boolean>>().run {
                mUserApiService
                        .registerToken(request)
                        .enqueue(VoidResultCallback { value = it })
                this
            }

    override fun updateToken(request: TokenRequest): LiveData<DataWrapper<Boolean>> =
            MutableLiveData<DataWrapper<Boolean>>().run {
                mUserApiService
                        .updateToken(request)
                        .enqueue(VoidResultCallback { value = it })
                this
            }

    /**
     * registerToken, updateToken and unregisterToken all take the same TokenRequest type and
     * report only a Boolean result.
     */
    override fun unregisterToken(request: TokenRequest): LiveData<DataWrapper<Boolean>> =
            MutableLiveData<DataWrapper<Boolean>>().run {
                mUserApiService
                        .unregisterToken(request)
                        .enqueue(VoidResultCallback { value = it })
                this
            }

}
