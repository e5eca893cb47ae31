/*
 * Exposes inbox message operations from the injected message service as LiveData of DataWrapper
 * results. Each method passes its arguments, plus any fixed extra arguments, to one service call
 * and starts it with enqueue. It returns a new, empty LiveData that the callback fills when the
 * call completes. ConverterResultCallback is used where a message or list comes back, and
 * VoidResultCallback where the result is only a Boolean.
 */
package com.rallarel.SwingCatalyst.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rallarel.SwingCatalyst.data.api.MessageApiService
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.tools.ConverterResultCallback
import com.rallarel.SwingCatalyst.data.tools.VoidResultCallback
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message

class MessageRepositoryImpl(private val messageService: MessageApiService) :
    MessageRepository {

    override fun getInboxMessages(id: String): LiveData<DataWrapper<ListOf<Message>>> {
        val liveData = MutableLiveData<DataWrapper<ListOf<Message>>>()
        // The three trailing arguments are fixed literals, so callers cannot vary them, and every
        // call for an id sends the same values.
        messageService.getInboxMessages(id, 1, 30, 0)
            .enqueue(ConverterResultCallback {
                // As in the other methods, setting value requires the callback to run on the main
                // thread.
                liveData.value = it
            })
        return liveData
    }

    override fun getInboxMessage(id: String, type: Int): LiveData<DataWrapper<Message>> {
        val liveData = MutableLiveData<DataWrapper<Message>>()
        messageService.getInboxMessage(id, type)
            .enqueue(ConverterResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun createShareRequest(request: CreateShareRequest): LiveData<DataWrapper<Boolean>> {
        val liveData = MutableLiveData<DataWrapper<Boolean>>()
        messageService.createShareRequest(request)
            .enqueue(VoidResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun markAsRead(id: String, type: Int): LiveData<DataWrapper<Boolean>> {
        val liveData = MutableLiveData<DataWrapper<Boolean>>()
        // The third argument is always true, and the method offers no way to pass a different
        // value.
        messageService.markAsRead(id, type, true)
            .enqueue(VoidResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun messageAction(id: String, action: String): LiveData<DataWrapper<Boolean>> {
        val liveData = MutableLiveData<DataWrapper<Boolean>>()
        messageService.inboxMessageAction(id, action)
            .enqueue(VoidResultCallback {
                liveData.value = it
            })
        return liveData
    }

    override fun discard(id: String, type: Int): LiveData<DataWrapper<Boolean>> {
        val liveData = MutableLiveData<DataWrapper<Boolean>>()
        // Both trailing flags are passed as true on every call; only id and type come from the
        // caller.
        messageService.discard(id, type, true, true)
            .enqueue(VoidResultCallback {
                liveData.value = it
            })
        return liveData
    }

}
