/*
 * Forwards a store item purchase to the swing repository, sending the Int id as a String with the
 * token, and returns LiveData with a Boolean result.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.base.DataWrapper

class StoreItemDetailsViewModel(
    private val mSwingRepository: SwingRepository
) : ViewModel() {
    fun purchaseStoreItem(id: Int, token: String): LiveData<DataWrapper<Boolean>> = mSwingRepository.purchaseStoreItem(id.toString(), token)
}
