/*
 * Gives the inbox message screen its actions and lookups, each a direct call to one of two
 * repositories that returns that repository's LiveData of a DataWrapper for the screen to observe.
 * Every Long id is turned into a String first, except in getTourById, which passes it unchanged.
 * The view model keeps only the two repositories, so calls may come in any order.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.inbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.Swing

class MessageDetailsViewModel(
    private val messageRepository: MessageRepository,
    private val swingRepository: SwingRepository
) : ViewModel() {
    fun getSwingById(id: Long): LiveData<DataWrapper<Swing>> = swingRepository.getSwingById(id.toString())
    fun getTourById(id: Long): LiveData<DataWrapper<StoreItem>> = swingRepository.getStoreItemById(id)
    fun markAsRead(id: Long, type: Int): LiveData<DataWrapper<Boolean>> = messageRepository.markAsRead(id.toString(), type)
    /**
     * Add and discard go through the same messageAction call and differ only in the
     * MessageRepository constant passed.
     */
    fun actionAdd(id: Long): LiveData<DataWrapper<Boolean>> = messageRepository.messageAction(id.toString(), MessageRepository.ACTION_ADD)
    fun discard(id: Long, type: Int): LiveData<DataWrapper<Boolean>> = messageRepository.discard(id.toString(), type)
    fun actionDiscard(id: Long): LiveData<DataWrapper<Boolean>> = messageRepository.messageAction(id.toString(), MessageRepository.ACTION_DISCARD)
}
