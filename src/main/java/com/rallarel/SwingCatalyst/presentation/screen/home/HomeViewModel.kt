package com.rallarel.SwingCatalyst.presentation.screen.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.data.api.model.request.TokenRequest
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message

class HomeViewModel(
    private val userRepository: UserRepository,
    private val preferencesRepository: PreferencesRepository,
    private val messageRepository: MessageRepository
) : ViewModel() {

    fun updateToken(deviceId: String, token: String) {
        val user = preferencesRepository.user
        // The stored user must have an email, or the !! throws.
        userRepository.updateToken(TokenRequest(user.email!!, deviceId, token))
    }

    fun getMessage(id: String, type: Int): LiveData<DataWrapper<Message>> = messageRepository.getInboxMessage(id, type)
    /**
     * The inbox is loaded for the stored user. userId is passed as its string form.
     */
    fun getInboxMessages(): LiveData<DataWrapper<ListOf<Message>>> = messageRepository.getInboxMessages(preferencesRepository.user.userId.toString())
}
