/*
 * Inbox operations, each called on the main thread and returning a LiveData of DataWrapper: reads
 * give messages, while state changes give a Boolean.
 */
package com.rallarel.SwingCatalyst.domain

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message

interface MessageRepository {

    @MainThread
    fun getInboxMessages(id: String): LiveData<DataWrapper<ListOf<Message>>>

    /**
     * Calls on a single message take a numeric type together with the string id.
     */
    @MainThread
    fun getInboxMessage(id: String, type: Int): LiveData<DataWrapper<Message>>

    @MainThread
    fun markAsRead(id: String, type: Int): LiveData<DataWrapper<Boolean>>

    /**
     * action is a string code; the companion object holds ACTION_ADD and ACTION_DISCARD for it.
     */
    @MainThread
    fun messageAction(id: String, action: String): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun discard(id: String, type: Int): LiveData<DataWrapper<Boolean>>

    @MainThread
    fun createShareRequest(request: CreateShareRequest): LiveData<DataWrapper<Boolean>>

    companion object {
        const val ACTION_ADD = "2"
        const val ACTION_DISCARD = "3"
    }
}
