/*
 * Gives the UI the inbox of the user stored in the preferences. Each call reads that user's id,
 * passes it as text (for example, id 1 becomes "1") to the message repository, and returns its
 * wrapped, observable answer.
 */
package com.rallarel.SwingCatalyst.presentation.screen.home.fragments.inbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf
import com.rallarel.SwingCatalyst.domain.model.Message

/**
 * Holds no state of its own, so every call goes back to both repositories.
 */
class InboxViewModel(
    private val mPreferencesRepository: PreferencesRepository,
    private val mMessageRepository: MessageRepository
) : ViewModel() {

    /**
     * The inbox of the stored user.
     */
    fun getInboxMessages(): LiveData<DataWrapper<ListOf<Message>>> =
        mMessageRepository.getInboxMessages(mPreferencesRepository.user.userId.toString())
}
