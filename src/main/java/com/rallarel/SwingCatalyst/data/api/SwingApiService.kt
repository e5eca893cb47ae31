/*
 * Retrofit declarations for swing recordings and the tour swing store. Recordings can be read one
 * at a time, listed per user by categories, or listed as free tour swings, and every list is paged
 * by limit and offset. getSasUrlForUpload returns a URL for a given file name, createServerSwing
 * registers a recording from a CreateSwingRequest, and deleteServerSwing removes one by id. Store
 * items are listed with an optional purchase flag and bought with a Google Play purchase body.
 */
package com.rallarel.SwingCatalyst.data.api

import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.data.api.model.base.SwingModel
import com.rallarel.SwingCatalyst.data.api.model.request.BuyItemRequest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateSwingRequest
import com.rallarel.SwingCatalyst.data.api.model.response.CreateSwingResponse
import com.rallarel.SwingCatalyst.data.api.model.response.GetSasUrlResponse
import com.rallarel.SwingCatalyst.data.api.model.response.RecordingResponse
import com.rallarel.SwingCatalyst.data.api.model.response.StoreItemsPaginatedResponse
import com.rallarel.SwingCatalyst.data.api.model.response.SwingListResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SwingApiService {

    @GET("/api/v1/Recordings/{id}")
    fun getSwingById(@Path("id") id: String): Call<SwingModel>

    /**
     * categories is one string. Constants holds the codes CATEGORY_SWING "101" and CATEGORY_LESSON
     * "201" as strings of this form.
     */
    @GET("/api/v1/Recordings")
    fun getRecordings(
        @Query("userId") userId: String,
        @Query("categories") categories: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<SwingListResponse>

    /**
     * includeUserRelations is an Int, not a Boolean like includePurchases in getStoreItems.
     */
    @GET("/api/v1/Recordings/freeswings")
    fun getTourSwings(
        @Query("includeUserRelations") includeUserRelations: Int,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<SwingListResponse>

    @GET("/api/v1/Recordings/GetSasUrlForUpload")
    fun getSasUrlForUpload(@Query("fileName") name: String): Call<GetSasUrlResponse>

    @GET("/api/v1/RecordingMedia/{id}")
    fun getRecordingData(@Path("id") recordingId: String): Call<RecordingResponse>

    @POST("/api/v1/Recordings/CreateRecording")
    fun createServerSwing(
        @Body request: CreateSwingRequest
    ): Call<CreateSwingResponse>

    /**
     * Same endpoint and body as MessageApiService.createShareRequest.
     */
    @POST("/api/v1/RecordingShareRequests")
    fun createShareRequest(@Body request: CreateShareRequest): Call<Void>

    @DELETE("/api/v1/Recordings/{id}")
    fun deleteServerSwing(@Path("id") swingId: String): Call<Void>

    // Store
    @GET("/api/v1/store/TourSwings/{id}")
    fun getStoreItemById(@Path("id") id: Long): Call<StoreItem>

    /**
     * Store item ids are Long, while recording ids above are String. Paging works by limit and
     * offset, as for recordings.
     */
    @GET("/api/v1/store/TourSwings")
    fun getStoreItems(
        @Query("includePurchases") includePurchases: Boolean,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<StoreItemsPaginatedResponse>

    @POST("/api/v1/store/TourSwings/GooglePlay")
    fun purchaseStoreItem(@Body request: BuyItemRequest): Call<Void>
}
