/*
 * Retrofit declarations for the user account: current user info, lookup by id, search, profile
 * update, avatar upload, linking and unlinking Facebook, and device push token registration. The
 * device endpoints sit under /api/Devices, without the v1 segment.
 */
package com.rallarel.SwingCatalyst.data.api

import com.rallarel.SwingCatalyst.data.api.model.base.UserModel
import com.rallarel.SwingCatalyst.data.api.model.request.LinkFacebookRequest
import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.data.api.model.response.AvatarResponse
import com.rallarel.SwingCatalyst.data.api.model.response.UserListResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface UserApiService {

    @GET("/api/v1/UserInfo")
    fun getUserInfo(): Call<UserModel>

    @POST("/api/v1/LinkUserWithExternalProviders")
    fun connectFacebook(@Body request: LinkFacebookRequest): Call<Void>

    @POST("/api/v1/ExternalProviders/UnlinkFromExternalProvider")
    fun disconnectFacebook(
        @Query("userId") userId: Long,
        @Query("provider") provider: String
    ): Call<Void>

    /**
     * Same path as searchUsers; the two differ only in the query key, id versus q.
     */
    @GET("/api/v1/Users")
    fun getUser(@Query("id") id: Long): Call<UserModel>

    /**
     * Multipart request; the caller builds the MultipartBody.Part, including its form field name
     * and media type.
     */
    @POST("/api/v1/Users/UploadProfileImage")
    @Multipart
    fun uploadAvatar(@Part file: MultipartBody.Part): Call<AvatarResponse>

    /**
     * The three device calls share TokenRequest and differ only in path: registry, unregistry and
     * changetoken.
     */
    @POST("/api/Devices/registry")
    fun registerToken(@Body request: TokenRequest): Call<Void>

    @POST("/api/Devices/unregistry")
    fun unregisterToken(@Body request: TokenRequest): Call<Void>

    @POST("/api/Devices/changetoken")
    fun updateToken(@Body request: TokenRequest): Call<Void>

    @GET("/api/v1/Users")
    fun searchUsers(
        @Query("q") q: String,
    ): Call<UserListResponse>

    @PUT("/api/v1/Users/{id}")
    fun updateUser(@Path("id")id: Long, @Body userModel: UserModel): Call<Void>
}
