/*
 * Retrofit declarations for the inbox: fetch one message or a user's paged list, act on or create
 * recording share requests, and update read or discarded state. Lists are paged with limit and
 * offset, and messageType is sent as an integer.
 */
package com.rallarel.SwingCatalyst.data.api

import com.rallarel.SwingCatalyst.data.api.model.base.MessageModel
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.api.model.response.InboxResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MessageApiService {

    @GET("/api/v1/InboxMessages/{id}")
    fun getInboxMessage(@Path("id") id: String, @Query("messageType") type: Int): Call<MessageModel>

    @GET("/api/v1/InboxMessages/User/{id}")
    fun getInboxMessages(@Path("id") userId: String, @Query("status") status: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<InboxResponse>

    /**
     * Status is sent here as a string, unlike the integer status filter of getInboxMessages.
     */
    @POST("/api/v1/RecordingShareRequests/{id}")
    fun inboxMessageAction(@Path("id") id: String, @Query("status") status: String): Call<Void>

    @POST("/api/v1/RecordingShareRequests")
    fun createShareRequest(@Body request: CreateShareRequest): Call<Void>

    /**
     * markAsRead and discard call the same PUT endpoint; only discard adds the discard query flag.
     */
    @PUT("/api/v1/InboxMessages")
    fun markAsRead(@Query("messageId")messageId: String, @Query("messageType") type: Int, @Query("markAsRead") isRead: Boolean, ): Call<Void>

    @PUT("/api/v1/InboxMessages")
    fun discard(@Query("messageId")messageId: String, @Query("messageType") type: Int, @Query("markAsRead") isRead: Boolean, @Query("discard") isDiscard: Boolean): Call<Void>
}
